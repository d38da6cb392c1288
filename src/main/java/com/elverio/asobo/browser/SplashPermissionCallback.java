/*
 * Routes a permission result to the splash activity. PERMISSION_GRANTED, or 1 (below API 23),
 * proceeds as granted. PERMISSION_DENIED, or 2 (back from settings), runs checkPermissions again
 * with the stored permissions. Any other value does nothing.
 */
package com.elverio.asobo.browser;

import android.content.pm.PackageManager;

import com.elverio.util.AppLog;
import com.elverio.util.PermissionCallback;

/**
 * パーミッション確認の結果を受け取るコールバック
 *
 */
class SplashPermissionCallback implements PermissionCallback {

  /* default */final SplashActivity activity;
  /* default */final String[] permissions;

  /* default */SplashPermissionCallback( SplashActivity activity, String[] permissions ) {
    super();
    this.activity = activity;
    this.permissions = permissions;
  }

  /*
   * 1: API 23未満, 2: 設定画面から戻った
   */
  @Override
  public void onPermissionResult( String permission, int result ) {
    AppLog.debug( "パーミッションの確認" + result );
    if ( result == PackageManager.PERMISSION_GRANTED ) {
      this.activity.onPermissionsGranted();
    } else if ( result == 1 ) {
      this.activity.onPermissionsGranted();
    } else if ( result == 2 ) {
      this.activity.checkPermissions( this.permissions );
    } else if ( result == PackageManager.PERMISSION_DENIED ) {
      this.activity.checkPermissions( this.permissions );
    }
  }

}
