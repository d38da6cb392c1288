/*
 * Base activity that asks for runtime permissions and reports the outcome to a PermissionCallback
 * as one int, while also logging lifecycle changes to analytics. requestPermissionsWithCallback
 * keeps only permissions the manifest declares and drops those already granted. It then either
 * calls the system request or shows a rationale dialog, whose button (PermissionDialogListener)
 * requests again or opens the app's settings screen. Results come back through
 * onRequestPermissionsResult or, after settings, onActivityResult. Permissions denied with no
 * rationale left are remembered in the "permission" shared preferences, which onCreate must open
 * before any request.
 */
package com.elverio.asobo.browser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 実行時パーミッション処理を行うActivityの基底クラス
 *
 */
public class PermissionActivity extends Activity implements PermissionCallback {

    /**
     * パーミッションの確認後に起動するコールバック
     *
     */
    private PermissionCallback callback = null;
    /**
     * 再確認しないよう拒否されたパーミッションを記録する共有プリファレンス
     *
     */
    private SharedPreferences permissionPrefs = null;
    /**
     * 独自のパーミッション補足を表示するダイアログ
     *
     */
    private AlertDialog permissionDialog = null;

    /**
     * このアプリが要求しているパーミッションを取得する
     *
     * @return パーミッション文字列の配列
     */
    private String[] getRequestedPermissions() {
        // Returns the manifest's requested permissions, or null when the package lookup fails;
        // requestedPermissions itself is null when the manifest lists none.
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        String permissions[] = null;
        try {
            info = manager.getPackageInfo( this.getPackageName(), PackageManager.GET_PERMISSIONS );
            permissions = info.requestedPermissions;
        } catch ( PackageManager.NameNotFoundException e ) {
            // 取得できなければnullを返す
        }
        return permissions;
    }

    /**
     * 要請したいパーミッション配列がこのアプリで有効かを確認する
     *
     * @param permissions パーミッション文字列の配列
     * @return 有効なパーミッション文字列の配列
     */
    private String[] filterRequestedPermissions( String[] permissions ) {
        // Keeps only the permissions this app's manifest declares, in input order, so undeclared
        // ones are never requested. Example: input {CAMERA, READ_PHONE_STATE} with only
        // READ_PHONE_STATE declared gives {READ_PHONE_STATE}.
        String requestedPermissions[] = this.getRequestedPermissions();
        ArrayList<String> arraylist = new ArrayList<String>();
        for ( String permission : permissions ) {
            if ( Arrays.asList( requestedPermissions ).contains( permission ) ) {
                arraylist.add( permission );
            }
        }
        String[] allowedPermissions = new String[arraylist.size()];
        for ( int i = 0; i < arraylist.size(); i++ ) {
            allowedPermissions[ i ] = arraylist.get( i );
        }
        return allowedPermissions;
    }

    /**
     * パーミッション要請のラベルを取得する
     *
     * @param permission パーミッション文字列の配列
     * @return ラベル文字列の配列
     */
    private String[] getPermissionLabels( String[] permission ) {
        // Maps each permission to the group label shown in the dialog. Both storage permissions
        // share one label, and any other permission leaves its entry null.
        int permissionCount = permission.length;
        String[] label = new String[permissionCount];
        for ( int i = 0; i < permissionCount; i = i + 1 ) {
            String permissionString = permission[ i ];
            String message = null;
            if ( permissionString.equals( Manifest.permission.READ_PHONE_STATE ) ) {
                message = "電話";
            } else if ( permissionString.equals( Manifest.permission.CAMERA ) ) {
                message = "カメラ";
            } else if ( permissionString.equals( Manifest.permission.GET_ACCOUNTS ) ) {
                message = "連絡先";
            } else if ( permissionString.equals( Manifest.permission.READ_EXTERNAL_STORAGE ) || permissionString.equals( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                message = "ストレージ";
            }
            label[ i ] = message;
        }
        return label;
    }

    /**
     * パーミッションの補足を表示する
     *
     * @param permission 表示するパーミッションの配列
     * @param actionCode リクエストとフォールバックの区別
     */
    public void showPermissionRationale( final String[] permission, final int actionCode ) {
        // A dialog still on screen is dismissed before the new one is built, so only one rationale
        // dialog is visible at a time.
        if ( permissionDialog != null ) {
            if ( permissionDialog.isShowing() ) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( this.getResources().getString( R.string.app_name ) );
        // The phone permission's text wins over the camera's when both are present. actionCode 2
        // drops the app-info wording, because that button requests directly instead of opening
        // settings.
        String message = "アプリ情報の「許可」より\n下記の項目を有効にし下さい。";
        if ( Arrays.asList( permission ).contains( Manifest.permission.READ_PHONE_STATE ) ) {
            message = "ASOBOをご利用頂くにはアプリ情報の「許可」より\n下記の項目を有効にし下さい。";
            if ( actionCode == 2 ) {
                message = "ASOBOをご利用頂くには\n下記の項目を有効にし下さい。";
            }
        } else if ( Arrays.asList( permission ).contains( Manifest.permission.CAMERA ) ) {
            message = "カメラで撮影してアップロードするには、アプリ情報の「許可」より\n下記の項目を有効にして下さい。";
            if ( actionCode == 2 ) {
                message = "カメラで撮影してアップロードするには\n下記の項目を有効にし下さい。";
            }
        }
        // Example: for {READ_PHONE_STATE} with actionCode 1 the message is the phone text, a blank
        // line, one bullet with the phone label, then the note on device identification.
        message = message + "\n";
        String[] label = getPermissionLabels( permission );
        for ( int i = 0; i < label.length; i++ ) {
            message = message + "\n" + "　・" + label[ i ];
        }
        if ( Arrays.asList( permission ).contains( Manifest.permission.READ_PHONE_STATE ) ) {
            message = message + "\n\n※ 端末の判別に利用するものであり、「電話番号」「通話の発信」「その他個人情報」に関わる情報の取得は一切ございません。";
        }
        builder.setMessage( message );
        // The dialog cannot be cancelled, so the user leaves only through the button. actionCode
        // becomes the listener's request code: 2 requests again and 1 opens settings.
        builder.setCancelable( false );
        builder.setPositiveButton( "次へ", new PermissionDialogListener( this, actionCode, permission ) );
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * パーミッションのリクエスト
     *
     * @param permission パーミッションの配列
     * @param actionCode リクエストとフォールバックの区別
     * @param callback パーミッション状態を返すコールバック
     */
    @TargetApi( 23 )
    public void requestPermissionsWithCallback( String[] permission, int actionCode, PermissionCallback callback ) {
        // The callback is stored first because every path reports to it, including the later ones
        // through the dialog, the system prompt or the settings screen.
        this.callback = callback;
        permission = filterRequestedPermissions( permission );
        // An empty list after filtering means nothing is needed, so it counts as granted at once.
        if ( permission == null || permission.length < 1 ) {
            this.callback.onPermissionResult( null, PackageManager.PERMISSION_GRANTED );
        } else if ( Build.VERSION.SDK_INT < 23 ) {
            this.callback.onPermissionResult( null, 1 );
        } else {
            // Only permissions not yet granted are carried forward; if all are granted the
            // callback gets PERMISSION_GRANTED with no prompt.
            int required = permission.length;
            ArrayList<String> request = new ArrayList<String>();
            for ( int i = 0; i < required; i = i + 1 ) {
                int hasPermission = ContextCompat.checkSelfPermission( this, permission[ i ] );
                if ( hasPermission != PackageManager.PERMISSION_GRANTED ) {
                    request.add( permission[ i ] );
                }
            }
            int requestCount = request.size();
            if ( requestCount == 0 ) {
                //パーミッションがすでに得られている
                this.callback.onPermissionResult( null, PackageManager.PERMISSION_GRANTED );
            } else {
                String[] permissionToRequest = new String[requestCount];
                // actionCode 1 always shows the dialog that leads to settings. For 2 or more, a
                // missing permission recorded as permanently denied also leads to the settings
                // dialog, since the system prompt would no longer appear. Otherwise 3 calls the
                // system request directly with request code 0, and other values show the rationale
                // whose button requests. Values below 1 leave the callback uncalled.
                if ( actionCode == 1 ) {
                    //パーミッション補足を表示する
                    for ( int i = 0; i < requestCount; i = i + 1 ) {
                        permissionToRequest[ i ] = request.get( i );
                    }
                    this.showPermissionRationale( permissionToRequest, 1 );
                } else if ( actionCode >= 2 ) {
                    boolean permissionToShowRationale = false;
                    for ( int i = 0; i < requestCount; i = i + 1 ) {
                        permissionToRequest[ i ] = request.get( i );
                        // Reads permissionPrefs, so onCreate must have run before this branch is
                        // reached.
                        if ( permissionPrefs.getBoolean( permissionToRequest[ i ], false ) ) {
                            permissionToShowRationale = true;
                        }
                    }
                    if ( permissionToShowRationale == true ) {
                        this.showPermissionRationale( permissionToRequest, 1 );
                    } else {
                        if ( actionCode == 3 ) {
                            this.requestPermissions( permissionToRequest, 0 );
                        } else {
                            this.showPermissionRationale( permissionToRequest, 2 );
                        }
                    }
                }
            }
        }
    }

    /**
     * すべてのパーミッションを取得しているか
     *
     * @param permission パーミッションの配列
     * @return 結果
     */
    @TargetApi( 23 )
    public boolean hasAllPermissions( String[] permission ) {
        // Below API 23 this is always true. Otherwise it is true when the filtered list is empty
        // or every permission is granted, stopping at the first one that is missing.
        boolean hasResult = true;
        if ( Build.VERSION.SDK_INT >= 23 ) {
            permission = filterRequestedPermissions( permission );
            if ( permission == null || permission.length < 1 ) {
                hasResult = true;
            } else {
                for ( String perm : permission ) {
                    int hasPermission = ContextCompat.checkSelfPermission( this, perm );
                    if ( hasPermission != PackageManager.PERMISSION_GRANTED ) {
                        hasResult = false;
                        break;
                    }
                }
            }
        }
        return hasResult;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // 9999 is the request code PermissionDialogListener uses for the settings screen. That
        // screen returns no grant data, so result 2 tells the callback to check again.
        if ( this.callback != null && requestCode == 9999 ) {
            this.callback.onPermissionResult( null, 2 );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.permissionPrefs = this.getSharedPreferences( "permission", Context.MODE_PRIVATE );
    }

    @Override
    protected void onDestroy() {
        // Each lifecycle method logs a state code to analytics; onStop and onDestroy also flush
        // the logger.
        AnalyticsLogger.logStateChanged( null, "9" );
        AnalyticsLogger.flush();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsLogger.logStateChanged( null, "7" );
    }

    @TargetApi( 23 )
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if ( this.callback != null ) {
            int permissionCount = grantResults.length;
            // With no results, the callback gets PERMISSION_DENIED and the method returns before
            // reading permissions or grant results.
            if ( permissionCount == 0 ) {
                // An interrupted request returns no results and counts as not granted.
                this.callback.onPermissionResult( null, PackageManager.PERMISSION_DENIED );
                return;
            }
            for ( int i = 0; i < permissionCount; i = i + 1 ) {
                int grantResult = grantResults[ i ];
                // For apps targeting below API 23 the grant array is not relied on, and the live
                // permission state is checked instead.
                if ( this.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M ) {
                    int hasPermission = ContextCompat.checkSelfPermission( this, permissions[ i ] );
                    if ( hasPermission == PackageManager.PERMISSION_GRANTED ) {
                        grantResult = PackageManager.PERMISSION_GRANTED;
                    } else {
                        grantResult = PackageManager.PERMISSION_DENIED;
                    }
                } else {
                    // A denial with no rationale left to show is taken as permanent and stored
                    // under the permission's name. Later requests with actionCode 2 or more then
                    // go to the settings dialog. commit writes synchronously.
                    boolean shouldShowRequestPermissionRationale = this.shouldShowRequestPermissionRationale( permissions[ i ] );
                    if ( shouldShowRequestPermissionRationale == false && grantResult == PackageManager.PERMISSION_DENIED ) {
                        SharedPreferences.Editor editor = permissionPrefs.edit();
                        editor.putBoolean( permissions[ i ], true );
                        editor.commit();
                    }
                }
                // The first denied permission ends the loop and is reported. Example: grants
                // {GRANTED, DENIED} report PERMISSION_DENIED at the second entry;
                // PERMISSION_GRANTED is sent only when all pass.
                if ( grantResult == PackageManager.PERMISSION_DENIED ) {
                    this.callback.onPermissionResult( null, grantResult );
                    return;
                }
            }
            this.callback.onPermissionResult( null, PackageManager.PERMISSION_GRANTED );
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AnalyticsLogger.logStateChanged( null, "3" );
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logStateChanged( null, "2" );
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.logStateChanged( null, "1" );
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsLogger.logStateChanged( null, "8" );
        AnalyticsLogger.flush();
    }

    /**
     * コールバック定義
     *
     * @param permission パーミッション
     * @param result 結果
     */
    @Override
    public void onPermissionResult( String permission, int result ) {

    }
}
