/*
 * Runs the photo menu, editor and preview screens as views stacked in the view_container layout,
 * where the last child counts as the top view. Startup first checks the phone-state permission and
 * restarts through the splash screen if it is missing. Otherwise it reads mode settings from the
 * launching intent and then shows the menu. Navigation methods release the current top view before
 * adding the next one, and the back button picks its action from the top view's type and from
 * uiType. Uploads run on a background thread whose ResponseHandler calls showResult, which shows a
 * toast and returns the response code and last URL to the caller.
 */
package com.elverio.asobo.acosys.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elverio.util.AppLog;
import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.camera.FocusFrameView;
import com.elverio.asobo.acosys.text.BitmapDecoder;
import com.elverio.asobo.acosys.text.ImageFileStore;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.acosys.view.CoverView;
import com.elverio.asobo.acosys.view.EditorView;
import com.elverio.asobo.acosys.view.HelpWebView;
import com.elverio.asobo.acosys.view.MainMenuView;
import com.elverio.asobo.acosys.view.PhotoEditView;
import com.elverio.asobo.acosys.view.StampOverlayView;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.PermissionActivity;
import com.elverio.asobo.browser.R;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.asobo.browser.SplashActivity;

public class MenuActivity extends PermissionActivity {


    /**
     * Read from the LASTURL extra and handed back unchanged in the result intent by
     * finishWithResponse.
     */
    private String lastUrl;
    private ImageFileStore helper = null;
    private AppGlobal appGlobal = null;
    private EditorView editorView = null;
    /**
     * Bitmap and flag from the last showEditor call, kept package-visible so ApplyClickListener
     * can rebuild the editor with them.
     */
    Bitmap pendingBitmap = null;
    boolean pendingFlag = false;

    static String mediaId;
    /**
     * Set in initFromIntent and read statically by uploadBitmap as the upload target.
     */
    static String uploadUrl;

    /**
     * Created lazily by showProgressDialog and reset to null by showResult, so a non-null value
     * means an upload dialog exists.
     */
    ProgressDialog uploadDialog = null;

    /**
     * Checked in both onCreate and onStart; any missing entry sends the app back through
     * restartApp.
     */
    private final String[] requiredPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE
    };


    /**
     * These defaults of 1 stay in force when the launching intent omits the matching extra.
     */
    public int uiType = 1;
    public int cameraScreenSize = 1;
    public int stampMode = 1;
    public int filterMode = 1;
    public int logoMode = 1;

    private void initFromIntent(AppGlobal ag) {
        Intent intent = getIntent();

        String hdr = intent.getStringExtra("header");
        AppLog.debug("HEADER" + hdr);
        ag.getClientInfo().setHeader(hdr);

        // An absent extra reads as 0, so zero means keep the default rather than set zero.
        int ui = intent.getIntExtra("ui_type",0);
        if (ui!=0) uiType = ui;

        int screenSize = intent.getIntExtra("camera_screen_size",0);
        if (screenSize!=0) cameraScreenSize = screenSize;
        // uiType 2 forces screen size 2, and otherwise a requested 2 becomes 3, so only uiType 2
        // ever gets size 2. For example, ui_type 1 with camera_screen_size 2 yields 3.
        if (uiType==2) {
            cameraScreenSize = 2;
        } else if (cameraScreenSize==2) {
            cameraScreenSize = 3;
        }


        int smode = intent.getIntExtra("stamp_mode",0);
        if (smode!=0) stampMode = smode;
        // uiType 2 overrides the stamp, filter and logo extras the same way, leaving each at 2.
        if (uiType==2) stampMode = 2;

        int fmode = intent.getIntExtra("filter_mode",0);
        if (fmode!=0) filterMode = fmode;
        if (uiType==2) filterMode = 2;

        int lmode = intent.getIntExtra("logo_mode",0);
        if (lmode!=0) logoMode = lmode;
        if (uiType==2) logoMode = 2;

        mediaId = intent.getStringExtra("MEDIA_ID");
        uploadUrl = new ServerEndpoints().getPhotoUrl();


        lastUrl = intent.getStringExtra("LASTURL");
    }

    /**
     * Reached through ResponseHandler when an upload ends; v must not be null, since each branch
     * calls v.equals on it.
     */
    final void showResult(String v) {
        // Dismiss and forget the spinner first, so that a later upload builds a new dialog.
        if (uploadDialog!=null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        // Code "1" means success, and the p-codes map to fixed messages. Any other code, such as
        // "p99", gets the interrupted message with the raw code appended.
        String msg = (v.equals("1"))? "送信完了" :
                (v.equals("p52")) ? "写真BOXの件数が100件を超えています。": (v.equals("p55")||v.equals("p58"))? "既に写真が登録済みです。":
                        (v.equals("p56")||v.equals("p59")||v.equals("p62")) ? "写真登録期限が過ぎています。" :
                                (v.equals("p61")) ? "既に写真または動画が登録済みです。" :
                                        "送信を中断しました。 / 理由:"+v;

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // The raw code, not the message, goes back to the caller, including on success.
        finishWithResponse(v);

    }

    /**
     * Opens the splash screen and then ends the whole process with System.exit.
     */
    private void restartApp() {
        Intent intent = new Intent();
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
        System.exit(-1);
    }

    private void showMainView() {
        showMenuView();
    }

    /**
     * The last child of view_container is drawn on top. On an empty container getChildAt(-1)
     * returns null, which every instanceof check in the callers treats as no match.
     */
    private View getTopView() {
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.view_container);
        int siz = rl.getChildCount();
        View v = rl.getChildAt(siz-1);
        AppLog.debug("view"+v);
        return v;
    }

  private void showProgressDialog() {
      // Reuses a single dialog that the user cannot cancel; it stays until showResult dismisses
      // it.
      if (uploadDialog==null) {
          uploadDialog = new ProgressDialog(this);
          uploadDialog.setMessage("Now uploading...");
          uploadDialog.setCancelable(false);
          uploadDialog.setIndeterminate(false);
          uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          uploadDialog.show();
      } else if (!uploadDialog.isShowing()){
          uploadDialog.show();
      }

  }

    /**
     * Runs only after the permission check passes. It sets appGlobal, which onBackPressed needs,
     * and it reads the intent modes before onCreate shows the menu.
     */
    public void getRequestedPermissions() {
        appGlobal = (AppGlobal)getApplication();
        RelativeLayout topLayer = (RelativeLayout) findViewById(R.id.top_layer);

        appGlobal.attachTo(this, topLayer);
        initFromIntent(appGlobal);

        helper = new ImageFileStore(this);

        String os = appGlobal.getClientInfo().getOsVersion();
        ScreenInfo si = new ScreenInfo(this);
        AppLog.debug("os"+os+"サイズ" + si.getScreenWidth()+"w x "+ si.getScreenHeight()+"hdensity"+si.getDensity());
    }


    /**
     * The task runs on a new thread, and the Handler is bound to the calling thread's looper.
     * ResponseHandler routes the response string to showResult.
     */
    public void uploadBitmap(Bitmap bitmap) {
        AppLog.debug("URL"+uploadUrl);
        showProgressDialog();
        ResponseHandler rh = new ResponseHandler(this);
        Handler hdl = new Handler();
        ImageUploadTask iut = new ImageUploadTask(MenuActivity.uploadUrl,bitmap,hdl);

        iut.setCallback(rh);
        new Thread(iut).start();
    }


    /**
     * Releases the old top view with flag false, then adds the editor over whatever remains in the
     * container instead of clearing it.
     */
    public void showEditor(Bitmap bitmap, boolean preDecorated) {
        releaseTopView(false);
        pendingBitmap = bitmap;
        pendingFlag = preDecorated;

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.view_container);
        editorView = new EditorView(this,bitmap,preDecorated);
        rl.addView(editorView);
    }

    /**
     * Returns the response code and the original LASTURL as RESULT_OK, then tears down all views
     * and finishes.
     */
    protected void finishWithResponse(String data) {
        Intent intent = new Intent();
        intent.putExtra("RESPONSE", data);
        intent.putExtra("LASTURL", lastUrl);

        setResult(RESULT_OK, intent);
        releaseAndFinish();
    }


    /**
     * Only the top view gets its cleanup call. The flag is passed to EditorView.release:
     * showMenuView passes true, while showEditor and showPreview pass false.
     */
    public void releaseTopView(boolean flag) {
        View v = getTopView();
        AppLog.debug("トップビュー解放"+v);
        if (v instanceof MainMenuView) {
            MainMenuView mmv = (MainMenuView)v;
            mmv.inflateBaseView();
        } else if (v instanceof EditorView) {
            EditorView ev = (EditorView)v;
            ev.release(flag);
        } else if (v instanceof PhotoEditView) {
            PhotoEditView pev = (PhotoEditView)v;
            pev.findContainer();
        }
    }

    public void showMenuView() {
        releaseTopView(true);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.view_container);
        MainMenuView mmv = new MainMenuView(this);
        rl.addView(mmv);
    }


    /**
     * Unlike showEditor, this clears the container entirely, so the preview becomes its only
     * child; onActivityResult uses this path when uiType is 2.
     */
    public void showPreview(Bitmap bitmap, boolean preDecorated) {
        releaseTopView(false);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.view_container);
        PhotoEditView pev = new PhotoEditView(this, bitmap,preDecorated);

        rl.removeAllViews();
        rl.addView(pev);
    }

    /**
     * OK sits on the negative button and rebuilds the editor through ApplyClickListener, while
     * Cancel on the positive button does nothing. Because of setCancelable(false), the back key
     * cannot dismiss the dialog.
     */
    public void confirmDecoFinish() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getResources().getString(R.string.dlg_title_confirm));
        dlgBuilder.setMessage(getResources().getString(R.string.dlg_body_finish_deco));
        dlgBuilder.setCancelable(false);
        dlgBuilder.setNegativeButton(getResources().getString(R.string.dlg_btn_ok), new ApplyClickListener(this));
        dlgBuilder.setPositiveButton(getResources().getString(R.string.dlg_btn_cancel), new DismissClickListener(this));
        dlgBuilder.show();

    }

    public void confirmFinishEditing() {
        String dlgTitle;
        String dlgBody;

        // uiType 2 gets its own title and body text; the buttons are the same in both cases.
        if (uiType==2) {
            dlgTitle = getResources().getString(R.string.title_acosys);
            dlgBody = getResources().getString(R.string.dlg_body_finish_acosys);
        } else {
            dlgTitle = getResources().getString(R.string.dlg_title_confirm);
            dlgBody = getResources().getString(R.string.dlg_body_finish_editing);
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(dlgTitle);
        dlgBuilder.setMessage(dlgBody);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setNegativeButton(getResources().getString(R.string.dlg_btn_ok), new FinishClickListener(this));
        dlgBuilder.setPositiveButton(getResources().getString(R.string.dlg_btn_cancel), new CancelClickListener(this));
        dlgBuilder.show();

    }

    /**
     * The whole container tree is released before finish, so every nested view gets its cleanup
     * call.
     */
    public void releaseAndFinish() {
        releaseAllView((RelativeLayout)findViewById(R.id.view_container));
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.debug("メニューrequestCode"+resultCode+"リクエスト"+requestCode);
        Toast toast;
        // The do/while(false) lets each failed check break out to the end without nesting.
        do {
            // Only request code 9998 with a non-null result intent is handled; every other result
            // is ignored.
            if (requestCode!= 9998 || data == null) {
                break;
            }

            BitmapDecoder decoder = new BitmapDecoder(this);
            Bitmap image = decoder.decode(data);
            // A failed decode shows a centred error toast and leaves the current view in place.
            if (image == null) {
                toast = Toast.makeText(this, "画像取得エラー", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }

            if (uiType==2) {
                showPreview(image,false);
            } else {
                showEditor(image, false);
            }
        } while (false);
    }

    @Override
    public void onBackPressed() {
        // Chooses the back action from the top view. Overlays close themselves, the photo editor
        // handles back only while its slide menu is visible, and the remaining cases mostly ask
        // before finishing.
        View topView = getTopView();
        if(topView instanceof FocusFrameView){
            ((FocusFrameView)topView).close();
        } else if(topView instanceof StampOverlayView){
            ((StampOverlayView)topView).close();
        } else if (topView instanceof PhotoEditView && ((PhotoEditView) topView).isSlideMenuVisible()) {
            PhotoEditView pev = (PhotoEditView)topView;
            pev.handleBack();
        } else if (topView instanceof MainMenuView) {
            // Looks at the last child of the root layout to see whether a help page sits on top.
            RelativeLayout basev = (RelativeLayout)findViewById(R.id.root);
            RelativeLayout vg = (RelativeLayout)basev.getChildAt(basev.getChildCount()-1);
            int count = appGlobal.getContainerChildCount();
            AppLog.debug(count+"アコシス"+vg);
            // Back acts only when appGlobal reports no container children; otherwise nothing
            // happens here.
            if (count==0) {
                if (vg instanceof HelpWebView) {
                    HelpWebView hv = (HelpWebView)vg;
                    if (!hv.isBusy()) {
                        hv.onShow();
                    }
                } else {
                    // uiType 3 finishes straight away, without the confirmation dialog.
                    if (uiType==3) releaseAndFinish();
                    else confirmFinishEditing();
                }
            }
        } else if (topView instanceof CoverView) {
            int count = appGlobal.getContainerChildCount();
            if (count==0) {
                confirmFinishEditing();
            }
        } else if (topView instanceof EditorView) {
            // For uiType 3, back returns from the editor to a new menu instead of offering to
            // finish.
            if (uiType==3) showMenuView();
            else confirmFinishEditing();
        } else {
            confirmFinishEditing();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, and Android enforces this with an
        // exception.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_menu);


        // Without the permission, the process restarts through the splash screen and none of the
        // setup below runs.
        if( !hasAllPermissions(requiredPermissions)) {
            restartApp();
        } else {
            // Order matters here: first the analytics logger, then appGlobal and the intent modes,
            // then the first view.
            AnalyticsLogger.init(this);
            getRequestedPermissions();
            showMainView();
        }

    }



    @Override
    protected void onStart() {
        super.onStart();

        // Checked again on every start, so a permission revoked while the activity was stopped
        // also restarts the app.
        if( !hasAllPermissions(requiredPermissions)) {
            restartApp();
        }



    }

    @Override
    protected void onStop() {
        super.onStop();


        RelativeLayout rl = (RelativeLayout)findViewById(R.id.view_container);
        // Inspects the bottom child at index 0, not the top view, and acts only when that child is
        // the menu.
        View v = rl.getChildAt(0);
        AppLog.debug("onStop"+v);
        if (v instanceof MainMenuView) {

            MainMenuView mmv = (MainMenuView) v;
            mmv.findContainer();

        }

    }


    /**
     * Walks the tree depth-first. Each view first runs the cleanup for every type it matches, then
     * each child is handled the same way, so nested menus and editors are released too.
     */
    public void releaseAllView(View v) {
        AppLog.debug("全て解放"+v);
        if (v instanceof MainMenuView) {
            MainMenuView mav = (MainMenuView)v;
            mav.inflateBaseView();
        }
        if (v instanceof EditorView) {
            EditorView ev = (EditorView)v;
            ev.release(true);
        }
        if (v instanceof PhotoEditView) {
            PhotoEditView pev = (PhotoEditView)v;
            pev.findContainer();
        }
        if (v instanceof CoverView) {
            CoverView cv = (CoverView)v;
            cv.bindButtons();
        }


        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            int len = vg.getChildCount();
            for (int i=0; i < len; i++) {
                View child = vg.getChildAt(i);
                releaseAllView(child);
            }
        }


    }





}
