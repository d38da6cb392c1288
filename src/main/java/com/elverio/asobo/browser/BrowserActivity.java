/*
 * Runs a full-screen WebView browser that loads the configured home URL, or a launch URL from an
 * ACTION_SEND intent, after writing device and app details as cookies for the configured host.
 * Photo-editing and camera views are layered above the WebView in two containers; BACK, the menu,
 * activity results and clearOverlay close them again. Push intents, push dialogs and custom-scheme
 * intents all end in page loads through loadPage. In-app billing passes state through the
 * preferences keys "productid", "sequence" and "f_id", where "zzz" marks a reset value.
 * startPurchase records the item, checkPurchaseState queries inventory, the purchase result
 * returns under request code 10001, and sendPurchaseData posts it to the server.
 */
package com.elverio.asobo.browser;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.asobo.billing.BillingHelper;
import com.elverio.asobo.billing.ConsumeFinishedListener;
import com.elverio.asobo.billing.HistoryListener;
import com.elverio.asobo.billing.InventoryListener;
import com.elverio.asobo.billing.Purchase;
import com.elverio.asobo.billing.PurchaseCallback;
import com.elverio.asobo.billing.PurchaseStateChecker;
import com.elverio.asobo.push.PushAlertDialog;
import com.elverio.asobo.push.PushHandler;
import com.elverio.asobo.push.PushMessage;
import com.elverio.asobo.push.PushRegistrar;
import com.elverio.asobo.staystatus.StayStatusSendService;
import com.elverio.photoedit.camera.CameraLayout;
import com.elverio.photoedit.loader.BitmapHelper;
import com.elverio.photoedit.loader.EncryptedSettings;
import com.elverio.photoedit.loader.ImageCache;
import com.elverio.photoedit.loader.ImageFileCache;
import com.elverio.photoedit.loader.ImageLoader;
import com.elverio.photoedit.loader.PhotoUploader;
import com.elverio.photoedit.loader.StampLoader;
import com.elverio.photoedit.view.PhotoDialogs;
import com.elverio.photoedit.view.PhotoEditView;
import com.elverio.util.AppLog;
import com.elverio.util.DeviceInfo;
import com.elverio.util.DialogCallback;
import com.elverio.util.PushDialogFactory;
import com.elverio.util.Prefs;
import com.elverio.util.TokenEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogCallback so that dialogs built with this activity report back through
 * onDialogResult, which acts on commands 2 and 3.
 */
public class BrowserActivity extends PermissionActivity implements DialogCallback {

    /**
     * onCreate and onStart both check these permissions; if any is missing, returnToSplash starts
     * the splash screen and ends the process.
     */
    private String[] permissions = {
            Manifest.permission.READ_PHONE_STATE};

    /**
     * サーバエンドポイント設定
     */
    static ServerEndpoints config;

    /**
     *  Cookie設定用のURLとCookieサフィックス及びヘルプページURL
     */
    static String cookieDomain;
    /**
     * Set in initialize from config.getCookieDomain() and appended after every cookie value that
     * syncCookies writes to the URL in cookieDomain.
     */
    static String cookieSuffix;
    /**
     * Set in initialize from config.getSupportUrl(); the help menu item opens it in an external
     * ACTION_VIEW activity.
     */
    static String helpUrl;

    /**
     * アクティビティの参照及びContextの参照を保持する変数
     */
    Activity activity;
    /**
     * Holds the application context set in initialize; the image-error toast, the file cache and
     * the notification manager lookup use it.
     */
    Context context;

    /**
     * アプリケーションのグローバル情報を保持する変数
     */
    AppGlobal appGlobal = null;

    /**
     * 各種パラメータを保持するマップ
     */
    HashMap extras;

    /**
     * プリファレンスを保持する変数
     */
    Prefs preferences;

    /**
     * 画像読み込みに使う変数 ＆ 画像編集用の変数
     */
    private ImageCache imageCache;
    /**
     * Created in initialize right after the image cache is sized, and bound to the activity
     * reference.
     */
    StampLoader photoLoader = null;
    /**
     * Stays null until getRequestedPermissions creates it; clearOverlay dismisses its dialog only
     * when it exists.
     */
    PhotoDialogs overlay = null;

    /**
     * プッシュ登録状態と初期化済みのフラグ
     */
    public boolean initialized;
    /**
     * Reset in every onResume from pushManager.isRegistered(), so it reflects the registrar's
     * state at the last resume.
     */
    public boolean pushRegistered;

    /**
     * プッシュ通知を管理するオブジェクト群
     */
    PushRegistrar pushManager;
    /**
     * initialize sets these three to null and registerPush, called from onStart, creates them, so
     * onPause, onResume and confirmDestroy depend on onStart having run first.
     */
    PushHandler pushTracker;
    GoogleCloudMessaging gcm;
    PushDialogFactory dialogFactory; // プッシュ用ダイアログ
    /**
     * Keeps the push dialog that is showing so that onNewIntent does not open a second one;
     * dismissDialog closes it and sets it back to null.
     */
    Dialog dialog; // ダイアログ

    /**
     * 課金処理用のフラグと変数群
     */
    BillingHelper billingHelper;
    /**
     * Becomes true only in startPurchase once both ProductID and UserId are present; resetPurchase
     * clears it; checkPurchaseState and requestSequenceId do nothing useful while it is false.
     */
    boolean purchaseReady;
    /**
     * startPurchase clears this flag and posts an EnableFlagTask 3000 ms later; while it is false,
     * further startPurchase calls return at once.
     */
    boolean canStartPurchase = true;
    /**
     * Set by startPurchase from the "ProductID" extra; requestSequenceId reloads it from the
     * "productid" preference when it is empty.
     */
    String productId;

    /**
     * showStartupAdの二重実行を防ぐフラグ
     */
    boolean adRequested = false;

    /**
     * 課金処理用の非同期QueryInventoryリスナ
     */
    InventoryListener purchaseListener = new PlayInventoryListener(this);

    /**
     * 課金処理用の非同期PurchaseFinishedリスナ
     */
    PurchaseCallback purchaseCallback = new PurchaseFinishedListener(this);

    /**
     * 課金処理用の非同期ConsumeFinishedリスナ（トークン消費）
     */
    ConsumeFinishedListener consumeListener = new ConsumeListener(this);

    /**
     * 課金処理用のHistoryListener
     */
    HistoryListener historyListener = new MultiConsumeListener(this);

    /**
     * ログ表示に使うエディットテキスト
     */
    private EditText logView;

    /**
     * 各種WebViewを保持する変数
     */
    WebView webView;

    /**
     * ホームURI, カレントURI, ペンディングURIを保持する変数
     */
    private String homeUrl;
    /**
     * The reload menu item only acts when this is non-null; initialize resets it.
     */
    String currentUrl;
    private String pendingUrl;

    /**
     * ACTION_SENDで起動した場合の初期URL
     */
    String launchUrl;

    /**
     * スキームで起動した場合に渡してくるクエリーストリング
     */
    private String schemeQuery;

    /**
     * 送信する基本情報群を保持するHashMap
     */
    private HashMap baseInfo;

    /**
     * checkinで受け取ったsedを保持する変数
     */
    String userSed;

    /**
     * 写真共有時に送信するID群
     */
    String stampId;
    /**
     * These IDs, together with stampId, are copied into the PhotoUploader by shareEditedImage
     * before the edited bitmap is uploaded.
     */
    String lightId;
    String frameId;
    String textId;
    String effectId;

    /**
     * Set-up order matters here: the permission check comes first, initialize fills the
     * config-derived fields and maps, and only then are the WebView and its cookies prepared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppLog.error("*******onCreate*******");
        AnalyticsLogger.init(this);

        // returnToSplash ends the process, so without this early exit no view would be inflated;
        // the return is a guard in any case.
        if(!hasAllPermissions(permissions)){
            returnToSplash(); /*パーミッションが許可されていなければ*/
            return;
        }

        // Android only accepts window features before setContentView, so this call must stay above
        // the layout inflation.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.browser);

        appGlobal = (AppGlobal)getApplication();
        RelativeLayout topContainer = findViewById(R.id.top_container);
        // Gives the application object this activity and the top container, the same container
        // that getTopView and hasOverlayView inspect for overlays.
        appGlobal.attachTo(this, topContainer);

        if(config.getTimeout() == 100) {
            RelativeLayout logView = findViewById(R.id.log_container);
        }

        logView = findViewById(R.id.logtracker);

        // Must run before the WebView is looked up, because initialize sets webView to null and
        // sets homeUrl, baseInfo and the cookie statics that syncCookies reads.
        initialize();

        webView = findViewById(R.id.webview);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // syncCookies builds and returns a fresh map, so the field is emptied and refilled with it
        // rather than replaced.
        baseInfo.clear();
        baseInfo.putAll(syncCookies());

        /*
         *  WebViewの準備
         */
        webView.setWebChromeClient(new ProgressChromeClient(this));
        webView.setWebViewClient(new BrowserWebViewClient(this));

        // launchUrl is non-null only when initialize saw an ACTION_SEND intent; in that case it is
        // homeUrl plus "?" plus the que_key extra.
        if(launchUrl == null) {
            webView.loadUrl(homeUrl);
        }else{
            /*ACTION_SENDで起動された場合はそのURIを読み込む*/
            webView.loadUrl(launchUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning true makes the menu inflated from R.menu.menu visible.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        AppLog.error("*******onDestroy*******");
        // Stops the upload service only when isMediaUploadRunning finds it in the running-services
        // list.
        if(isMediaUploadRunning()) {
            /*写真アップサービスが起動中の場合*/
            final Intent photoUploadService = new Intent(getBaseContext(), MediaUploadService.class);
            stopService(photoUploadService);
        }

        if(pushManager != null){
            pushManager.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        AppLog.debug(">>>>>>>>>> CALLED");
        // Scheme intents are handled first; they may already reload the base URL before the push
        // checks below run.
        handleSchemeIntent(intent);

        if(intent.getBooleanExtra("push_notification", false)){
                    /*プッシュ通知で起動したので、指定クエリーキーで遷移させる*/
            AppLog.debug("=== CALLED: 通知バーから");
            // Example: with que_key "k=5", the page loaded is the base URL followed by "?k=5";
            // clearNotification then cancels the notification whose id is in post_id.
            String acessUrl = config.getBaseUrl()+"?"+intent.getStringExtra("que_key");
            AppLog.debug("=== アクセスURL: "+acessUrl);
            loadPage(acessUrl);
            clearNotification(intent);

        }else{
                /*ダイアログが既に出ている場合は表示しないようにする*/
            if(dialog == null || !dialog.isShowing()){
                PushMessage msgObj = (PushMessage)intent.getSerializableExtra("push_data");
                if (msgObj != null) {
                    dialog = dialogFactory.createDialog(2, msgObj);
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Each known item is reported as handled; the default branch returns false so that other
        // handlers can process the item.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_back:{
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            }
            case R.id.menu_forward:{
                // Forward navigation is skipped when config.getTimeout() is 100, the same value
                // that turns on debug logging elsewhere in this class.
                if(config.getTimeout() != 100) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
                break;
            }
            case R.id.menu_reload:{
                if (currentUrl != null){
                    webView.reload();
                }
                break;
            }
            case R.id.menu_top:{
                String targetUrl = null;
                // With a sed stored by handleCheckin, the page loaded is the member top URL
                // followed by "?sed=" and the value, for example "?sed=abc"; when config is null a
                // fixed member-top URL is used instead; without a sed the home URL is loaded.
                if(userSed != null) {
                    if (config == null) {
                        final String defaultMemberTopUrl = "http://app.example/member_top.php";
                        targetUrl = defaultMemberTopUrl + "?sed=" + userSed;
                    } else {
                        targetUrl = config.getMemberTopUrl() + "?sed=" + userSed;
                    }
                } else {
                    targetUrl = homeUrl;
                }
                webView.loadUrl(targetUrl);
                break;
            }
            case R.id.menu_help:{
                Uri helpUri = Uri.parse(helpUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity(intent);
                break;
            }
            // confirmDestroy asks for confirmation when an upload is still running, and otherwise
            // finishes the activity.
            case R.id.menu_destroy:{
                confirmDestroy();
                break;
            }
            default:{
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPause(){
        super.onPause();
        AppLog.error("*******onPause*******");
        // Marks the push state as background so that incoming pushes are handled as if the app
        // were not in front.
        pushTracker.setStatusBackground();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        AppLog.error("*******onRestart*******");
        AppLog.debug("*******onRestart*******");
    }

    @Override
    protected void onResume(){
        super.onResume();
        AppLog.error("*******onResume*******");
        // Makes sure a registrar exists before its registration state is read.
        if(pushManager == null){
            pushManager = new PushRegistrar(this);
        }
        pushRegistered = false;
        pushRegistered = pushManager.isRegistered();

        // Marks the push state as showing again, the counterpart of the call in onPause.
        pushTracker.setStatusShowing();
    }

    @Override
    protected void onStart(){
        super.onStart();
        AppLog.error("*******onStart*******");
        // The permission check is repeated on every start, because permissions can be revoked
        // while the activity is stopped.
        if(!hasAllPermissions(permissions)){
            returnToSplash(); /*パーミッションが許可されていなければ*/

        } else {
            // Push registration runs with mode 3 on every start, and the stay-status service is
            // sent status "1"; onStop sends "2".
            registerPush(3);
            sendStatusStart();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        AppLog.error("*******onStop*******");
        // Reports the stop state first, then releases the camera if a camera overlay is on top, so
        // the camera is not held while the activity is hidden.
        sendStatusStop();
        View v = getTopView();
        if(v instanceof CameraLayout) {
            ((CameraLayout)v).closeCamera();
        }
    }

    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
        AppLog.debug("端末ハードキー: HOME");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.error("*******onActivityResult*******");
        AppLog.debug("RequestCode -> "+requestCode+" / resCode-> "+resultCode+" / Intent -> "+data);

        // Request codes 11 and 12 with RESULT_OK load LASTURL when RESPONSE is "1" or "99"; any
        // other RESPONSE leaves the page unchanged.
        if((requestCode == 11 || requestCode == 12) && resultCode == RESULT_OK){
            /*結果コードが1か99ならLASTURLへ遷移させる*/
            String responseCode = data.getStringExtra("RESPONSE");
            String nextUrl = data.getStringExtra("LASTURL");
            if(responseCode.equals("1") ||
                    responseCode.equals("99")){
                AppLog.debug("onActivityResult RELOAD_URL -> "+nextUrl);
                webView.loadUrl(nextUrl);
            }
        }

        // Request code 31 clears the application's ready flag whatever the result code.
        if(requestCode == 31){
            /*アコシスから戻ってきた場合*/
            ((AppGlobal) getApplication()).ready = false;
            AppLog.debug("アコシス戻り、requestCode"+requestCode+"resCode"+resultCode);
        }

        // 10001 is the request code passed by launchPurchaseFlow, so the purchase result is
        // handled here.
        if(requestCode == 10001){
            AppLog.debug("課金レスポンスだったので処理: 開始");
            handlePurchaseResult(resultCode, data);
        }

        // 41 is the request code used by pickImage; the bitmap is decoded from the returned intent
        // before the result code is checked.
        if(requestCode == 41){
            /*写真選択*/
            BitmapHelper helper = new BitmapHelper(this);
            Bitmap bitmap = helper.loadBitmapFromIntent(data);
            switch(resultCode) {
                case RESULT_OK:
                    // On success the action bar is hidden and a PhotoEditView is added to
                    // top_container, which is what makes hasOverlayView and getTopView see an
                    // editor.
                    if(bitmap != null){
						/*写真選択成功 -> 写真編集を表示*/
                        Map eventData = new HashMap(); //--- Analitics
                        eventData.put("resCode", resultCode);
                        ActionBar ab = getActionBar();
                        ab.hide();
                        RelativeLayout topContainer = findViewById(R.id.top_container);
                        topContainer.addView(new PhotoEditView(this.activity, bitmap));
						/*Analyticsレポート*/
                        AnalyticsLogger.logEventCycle50("photoedit_add_view", eventData);
                    } else {
						/*画像取得エラー*/
                        Toast error = Toast.makeText(this.context, "画像取得エラー", Toast.LENGTH_SHORT);
                        error.setGravity(Gravity.CENTER, 0, 0);
                        error.show();
                        // When decoding fails, the WebView and action bar are shown again so the
                        // screen does not stay empty.
                        setWebViewVisibility(View.VISIBLE);
                        // Returns early; no request-code check further down applies to code 41.
                        return;
                    }

                    break;
                // Any result other than RESULT_OK is treated as a cancelled pick and restores the
                // action bar and the WebView.
                default:
					/*写真選択キャンセル*/
                    getActionBar().show();
                    WebView wv = findViewById(R.id.webview);
                    wv.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Request code 9999 only makes the WebView visible again, whatever the result.
        if(requestCode == 9999){
            /*WebViewを再表示する*/
            setWebViewVisibility(View.VISIBLE);
        }
    }

    /*------------------------------------ 起動時の各種処理呼出 ----------------------------------*/

    /**
     * プッシュ関連の処理をキックする
     */
    private void registerPush(int mode) {
        // Each object is created at most once and then reused by later onStart calls; only the
        // register call runs every time.
        if(gcm == null){
            gcm = GoogleCloudMessaging.getInstance(this);
        }
        if(pushManager == null){
            pushManager = new PushRegistrar(this);
        }
        if(pushTracker == null){
            pushTracker = new PushHandler(this);
        }

        pushManager.register(mode);
    }

    /**
     * ステータス送信をキックする
     */
    void sendStatusStart(){
        // exec_mode "2" with status "1" reports that the screen has started; sendStatusStop sends
        // the same mode with status "2".
        final Intent statusSendService = new Intent(this, StayStatusSendService.class);
        statusSendService.putExtra("exec_mode", "2");
        statusSendService.putExtra("status", "1");
        startService(statusSendService);
    }

    void sendStatusStop(){
        final Intent statusSendService = new Intent(this, StayStatusSendService.class);
        statusSendService.putExtra("exec_mode", "2");
        statusSendService.putExtra("status", "2");
        startService(statusSendService);
    }

    /**
     * 課金状態を確認する
     */
    public void checkPurchaseState(){
        // Inventory is queried only after billing setup has created a helper and startPurchase has
        // set purchaseReady; the public key is deployed on every call.
        if(billingHelper != null && purchaseReady){
            /*GooglePlayのデータを先に確認*/
            billingHelper.queryInventoryAsync(purchaseListener);

        }
        PurchaseStateChecker psc = new PurchaseStateChecker(this);
        psc.deployPublicKey();
    }

    /**
     * オーバーレイを除去してWebViewを表示する
     */
    public void clearOverlay() {
        /*オーバーレイが残っていたら除去する*/
        View v = getTopView();
        // A camera overlay first uploads its photo and then dismisses itself, in that order.
        if(v != null && v instanceof CameraLayout){
            ((CameraLayout)v).uploadPhoto();
            ((CameraLayout)v).dismiss();
        }
        // A photo editor first releases its worker and then closes.
        if(v != null && v instanceof PhotoEditView){
            ((PhotoEditView)v).releaseWorker();
            ((PhotoEditView)v).close();
        }
        // Shows the WebView and, through setWebViewVisibility, the action bar.
        this.setWebViewVisibility(View.VISIBLE);

        if (overlay != null) {
            overlay.dismissDialog();
        }
    }

    /**
     * 指定URIをWebViewに読み込ませる
     * @param loadUrl
     */
    public void loadPage(String loadUrl){
        /*オーバーレイが表示されていたら除去する*/
        clearOverlay();
        // A null URL falls back to the home URL, so callers can pass null to return to the start
        // page.
        loadUrl = (loadUrl == null)?homeUrl:loadUrl;
        webView.loadUrl(loadUrl);
    }

    /**============================
     * 課金処理用ヘルパークラスの参照を保持して初期化する
     */
    public void initBilling(String key) {
        // Only one helper is created; a null or empty key is ignored, and a later call does
        // nothing while a helper exists.
        if(billingHelper == null && key != null && key.length() > 0){
            AppLog.debug(">>> PublicKey: "+key);
            billingHelper = new BillingHelper(this, key);
            // A timeout of 100 turns on the helper's debug logging; any other value turns it off.
            if(config.getTimeout() == 100) {
                /*開発者用のログ出力をONにする*/
                billingHelper.enableDebugLogging(true, "DEBUG");
            } else {
                billingHelper.setDebugLogging(false);
            }

            // If setup throws, the helper is disposed and set to null, so the next initBilling
            // call can try again.
            try {
                billingHelper.startSetup(new BillingSetupListener(this));
            } catch (Exception e) {
                disposeBilling();
                appendLog("ヘルパーセットアップで例外発生" + e.toString());
            }
        }
    }

    /**
     * 購入フローを開始させる
     * @param productId ---- 商品ID
     * @param tag
     */
    public void launchPurchaseFlow(String productId, String tag) {
        // Request code 10001 routes the result back to handlePurchaseResult through
        // onActivityResult.
        billingHelper.launchPurchaseFlow(this, this.productId, 10001, purchaseCallback, productId, tag);
    }

    /**
     * 結果コードに応じてオーバーレイを閉じ、必要ならURLを再読み込みする
     */
    public void reloadFromResult(String resultCode, String reload, String nextUrl, String reloadUrl) {

        // Only result codes "1" and "99" close the overlays and may reload the page; any other
        // code leaves everything as it is.
        if (resultCode.equals("1") || resultCode.equals("99")) {
            setWebViewVisibility(View.VISIBLE);
            View v = getTopView();
            if (v instanceof CameraLayout) {
                ((CameraLayout) v).dismiss();
            }
            if (v instanceof PhotoEditView) {
                ((PhotoEditView) v).close();
            }

            AppLog.debug("onActivityResult RELOAD_URL -> " + reload + "," + nextUrl + "," + reloadUrl);
            // Example: reload "true" with reloadUrl "" loads nextUrl; a non-empty reloadUrl takes
            // priority; any reload value other than "true" loads nothing.
            if (reload.equals("true")) {
                if (!reloadUrl.equals("")) {
                    webView.loadUrl(reloadUrl);
                } else {
                    webView.loadUrl(nextUrl);
                }
            }
        }

    }

    /**
     * 課金処理を開始させる
     */
    public void startPurchase(Map extras) {
        // Debounce: the first call starts a 3000 ms window, and calls inside that window return
        // before anything is logged or stored.
        if (canStartPurchase) {
            canStartPurchase = false;
            new Handler().postDelayed(new EnableFlagTask(this),
                    3000L);
        }
        else {
            return;
        }

        Map logData = new HashMap();
        // The checks for null extras, missing ProductID and missing UserId each log their own
        // unexpected code (201, 202 or 203) and stop the purchase.
        if (extras == null) {
            /*例外：課金起動時に送られてくるべきエクストラがNULL*/
            AnalyticsLogger.logUnexpected(logData, 201);
        } else {
            Object pObj = extras.get("ProductID");
            if (pObj == null) {
                /*例外: ProductIDが無い*/
                AnalyticsLogger.logUnexpected(logData, 202);
            } else {
                Object uObj = extras.get("UserId");
                if (uObj == null) {
                    /*例外: UserIdが無い*/
                    AnalyticsLogger.logUnexpected(logData, 203);
                } else {

                    String uID = (String) uObj;
                    // The user ID is saved under "f_id"; every server request in this class later
                    // sends it with loader.putString.
                    preferences.putValue("f_id", uID);

                    productId = (String) pObj;
                    preferences.putValue("productid", productId);

                    AppLog.debug(">>>>> 課金データ - ProductID:"+productId+" / UserID:"+uID);

                    // The sequence is set back to "zzz", so sendPurchaseData refuses to post until
                    // a real sequence has been stored.
                    preferences.putValue("sequence", "zzz");
                    purchaseReady = true;

                    appendLog(">>>>> 課金データ - ProductID:"+productId+" / UserID:"+uID+ "helper:"+billingHelper);

                    /*Analitics出力*/
                    logData.put("userID", uID);
                    logData.put("productID", productId);
                    AnalyticsLogger.logEventCycle20("iab_start_purchase", logData);

                    // With purchaseReady now true, checkPurchaseState can query inventory if
                    // billing set-up has created a helper.
                    checkPurchaseState();
                }
            }
        }
    }

    /**
     * 端末の基本情報をCookieにセットし、HashMapで返す
     */
    public HashMap syncCookies() {
        // Each device value that is not null becomes a cookie named after its key on the
        // cookieDomain URL and an entry in the returned map; null values are skipped.
        String sharedKey = null, qKey;
        HashMap baseInfo = new HashMap();
        DeviceInfo di = new DeviceInfo(this);

        CookieManager cookieManager = null;
        /*Lollipop未満ではCookieSyncManagerの初期化が必要*/
        if(android.os.Build.VERSION.SDK_INT < 21){
            CookieSyncManager.createInstance(this);
        }
        cookieManager = CookieManager.getInstance();

        // Example: an Android ID "x1" becomes the cookie "a_id=x1" followed by cookieSuffix, and
        // the map entry a_id -> x1.
        String a_id = di.getAndroidId();
        if(a_id != null){
            String cookie = "a_id="+a_id+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("a_id", a_id);
        }

        String d_id = di.getDeviceId();
        if(d_id != null){
            String cookie = "d_id="+d_id+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("d_id", d_id);
        }

        String ds_id = di.getSerial();
        if(ds_id != null){
            String cookie = "ds_id="+ds_id+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("ds_id", ds_id);
        }

        String dateadd = di.getEncodedSerial();
        if(dateadd != null){
            String cookie = "dateadd="+dateadd+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("dateadd", dateadd);
        }

        String s_ver = di.getSoftwareVersion();
        if(s_ver != null){
            String cookie = "s_ver="+s_ver+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("s_ver", s_ver);
        }

        String s_num = di.getSimSerialNumber();
        if(s_num != null){
            String cookie = "s_num="+s_num+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("s_num", s_num);
        }

        String s_id = di.getSubscriberId();
        if(s_id != null){
            String cookie = "s_id="+s_id+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("s_id", s_id);
        }

        String version = di.getAppVersion(false);
        if(version != null){
            String cookie = "version="+version+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("version", version);
        }

        String tlocal = di.getDateTime();
        if(tlocal != null){
            String cookie = "t_str="+tlocal+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("t_str", tlocal);
        }

        // The encoded form of the date-time string from DeviceInfo is stored as t_enc, next to the
        // plain t_str.
        String tEncrypted =  TokenEncoder.encode(tlocal);
        if(tEncrypted != null){
            String cookie = "t_enc="+tEncrypted+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("t_enc", tEncrypted);
        }

        /*スキームで起動された場合はスキームクエリーを加える*/
        if(schemeQuery != null){
            // The cookie value is URI-encoded except for '=' and '&', so the query keeps its
            // key=value structure; the map stores the query unencoded.
            String cookie = "scheme_q="+Uri.encode(schemeQuery, "=&")+cookieSuffix;
            AppLog.debug("******** scheme_q: "+cookie);
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("scheme_q", schemeQuery);
        }else{
            // Without a scheme query the cookie value is "0", while the map stores the whole
            // string "scheme_q=0".
            String cookie = "scheme_q=0"+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("scheme_q", "scheme_q=0");
        }

        String ad_brand = di.getBrand();
        if(ad_brand != null){
            String cookie = "ad_brand="+ad_brand+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("ad_brand", ad_brand);
        }
        String ad_release = di.getOsVersion(true);
        if(ad_release != null){
            String cookie = "ad_release="+ad_release+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("ad_release", ad_release);
        }
        String ad_kind = di.getDevice();
        if(ad_kind != null){
            String cookie = "ad_kind="+ad_kind+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("ad_kind", ad_kind);
        }
        String ad_model = di.getModel();
        if(ad_model != null){
            String cookie = "ad_model="+ad_model+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("ad_model", ad_model);
        }
        String ad_manufact = di.getManufacturer();
        if(ad_manufact != null){
            String cookie = "ad_manufact="+ad_manufact+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("ad_manufact", ad_manufact);
        }
        String adkapi = di.getSdkVersion();
        if(adkapi != null){
            String cookie = "adkapi="+adkapi+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("adkapi", adkapi);
        }
        String macadrs = di.getMacAddress2();
        if(macadrs != null){
            String cookie = "macadrs="+macadrs+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("macadrs", macadrs);
        }

        String timeadd = di.getEncodedMacAddress();
        if(timeadd != null){
            String cookie = "timeadd="+timeadd+cookieSuffix;
            cookieManager.setCookie(cookieDomain, cookie);
            baseInfo.put("timeadd", timeadd);
        }

        // A value saved under "SharedKeyRef" in the private "SharedNameRef" preferences file is
        // sent as andnb when present.
        SharedPreferences sharedPref = getSharedPreferences("SharedNameRef", MODE_PRIVATE);
        if(sharedPref != null){
            sharedKey = sharedPref.getString("SharedKeyRef", null);
        }
        if(sharedKey != null){
            String andnb = "andnb="+sharedKey+cookieSuffix;
            cookieManager.setCookie(cookieDomain, andnb);
            baseInfo.put("andnb", sharedKey);
        }

        /*バージョンのCookieセット -----*/
        qKey = "iab_ver=3"+cookieSuffix;
        // The iab_ver cookie always carries the fixed value 3.
        cookieManager.setCookie(cookieDomain, qKey);
        baseInfo.put("iab_ver", "3");

        /*キャリア情報のCookieセット ---*/
        String carCode = di.getCarrierCode();
        // The carrier name is sent only when the carrier code is non-empty; an empty code skips
        // both cookies.
        if(carCode != null && !carCode.equals("")){
            String carrier_code = "carrier_code="+carCode+cookieSuffix;
            cookieManager.setCookie(cookieDomain, carrier_code);
            baseInfo.put("carrier_code", carCode);
            String carrier = di.getCarrierName();
            if(carrier != null){
                String carrier_name = "carrier="+carrier+cookieSuffix;
                cookieManager.setCookie(cookieDomain, carrier_name);
                baseInfo.put("carrier", carrier);
            }
        }

        // API 21 and above persist cookies with flush(); older versions use
        // CookieSyncManager.sync(), created earlier in this method.
        if(Build.VERSION.SDK_INT >= 21){
            cookieManager.flush();

        }else{
            CookieSyncManager.getInstance().sync();
        }

        /*
         *　セットされた基本情報のHashMapをログに出力
         */
        if(config.getTimeout() == 100) {

            // The map is dumped to the log only when the timeout is 100, the debug setting.
            AppLog.debug("--- 基礎情報 HashMap ---");
            Set<Map.Entry<String, String>> set = baseInfo.entrySet();
            for(Map.Entry<String, String> mp : set) {
                AppLog.debug("KEY:" + mp.getKey() + " / VAL:" + mp.getValue());
            }
        }

        return baseInfo;
    }

    /**
     * インテントの処理()
     * @param intent
     */
    private void handleSchemeIntent(Intent intent){
        // A null intent is logged and ignored.
        if(intent == null){
            AppLog.error(">>>>>>>>>>>>>>>> Intent: NULL");
            return; //------------------------------------
        }
        String action = intent.getAction();
        if(action == null){
            AppLog.error(">>>>>>>>>>>>>>>> action: NULL");
        }else{
            if(action.length() > 0){
                // Only ACTION_VIEW intents that carry a data URI are treated as scheme launches;
                // other actions are ignored.
                if(Intent.ACTION_VIEW.equals(action)){

                        Uri data = intent.getData();
                        if(data != null){
                            String query = data.getSchemeSpecificPart();
                            if(query != null && query.length() >0){
                                AppLog.debug(">>>>>>>>>>>>>>>> スキーム起動依頼 - 発生: "+query);
                                int size = query.length();
                                // The scheme-specific part must be longer than 3 characters; the
                                // first two are dropped, so "//a=1&b=2" gives "a=1&b=2".
                                if(size > 3){
                                    schemeQuery = null;
                                    schemeQuery = query.substring(2, size);
                                    /*クエリースキームのクッキーセットと、初期URIへの遷移*/
                                    syncCookies();
                                    loadPage(config.getBaseUrl());
                                }
                            }
                        }

                }
            }
        }
    }

    /**
     * ダイアログの結果を扱う
     * @param cmd
     * @param message
     */
    @Override
    public void onDialogResult(int cmd, int resultCode, String message) {

        // Command 2 with OK loads the base URL plus "?" and the message, for example "?k=5";
        // command 3 with OK finishes the activity; other results do nothing.
        switch(cmd){
            case 2:{
                if(resultCode == R.string.ok){
                    /*OKならクエリー付きURLへ遷移*/
                    String readTo = config.getBaseUrl()+"?"+message;
                    loadPage(readTo);
                }
                break;
            }
            case 3:{
                if(resultCode == R.string.ok){
                    finish();
                }
                break;
            }
            default:
                break;
        }

    }

    public BrowserActivity(){
        // The static config is created here, before onCreate runs, so initialize and the static
        // cookie fields can read it; each new instance replaces it.
        config = new ServerEndpoints();
    }

    public void getRequestedPermissions() {
        // Uses the activity field, which initialize sets, so this only works after onCreate has
        // run.
        overlay = new PhotoDialogs(activity);
        overlay.setListener(new PermissionRequestCallback(this));
    }

    /**
     * WebViewの表示を切り替える
     *
     * @param visiblity
     */
    public void setWebViewVisibility(int visiblity){
        WebView wv = this.findViewById(R.id.webview);
        wv.setVisibility(visiblity);

        ActionBar b = getActionBar();
        if(b != null){
            // VISIBLE also shows the action bar; INVISIBLE and GONE both hide it.
            if(visiblity == View.VISIBLE){
                b.show();
            }else{
                b.hide();
            }
        }

    }

    /**
     * 写真編集された画像を共有する為のアップロードキック
     *
     * @param bmp
     */
    public void shareEditedImage(Bitmap bmp) {
        // The uploader receives the five IDs currently held by the activity and then uploads the
        // given bitmap.
        PhotoUploader uploader = new PhotoUploader(this);
        uploader.setStampId(this.stampId);
        uploader.setLightId(this.lightId);
        uploader.setFrameId(this.frameId);
        uploader.setTextId(this.textId);
        uploader.setEffectId(this.effectId);
        uploader.upload(bmp);
    }

    /**
     * オーバーレイされているViewを取得する
     *
     * @return
     */
    private View getTopView() {
        RelativeLayout topContainer = this.findViewById(R.id.top_container);
        // Only the first child of each container counts; a camera_container child takes priority
        // over one in top_container, and null is returned when both are empty.
        View v = (topContainer.getChildCount() > 0) ? topContainer.getChildAt(0) : null;
        RelativeLayout cameraContainer = this.findViewById(R.id.camera_container);
        v = (cameraContainer.getChildCount() > 0) ? cameraContainer.getChildAt(0) : v;
        return v;
    }

    /**
     * 表示中のダイアログを閉じる
     */
    public void dismissDialog() {
        // Setting the field to null after dismissing lets onNewIntent build a new push dialog.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * ハードキー BACK を検知してオーバーレイの表示を終了させる
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the BACK key on ACTION_DOWN is handled here; other keys and actions, including
        // BACK's ACTION_UP, go to the superclass.
        boolean dispatched = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // With an overlay present, BACK acts on the overlay: an editor reloads its
                        // image and a camera closes; the key is consumed and the WebView does not
                        // move.
                        if (hasOverlayView()) {
                            View v = this.getTopView();
                            if(v instanceof PhotoEditView){
                                ((PhotoEditView)v).loadImage();
                            }
                            if(v instanceof CameraLayout){
                                ((CameraLayout) v).closeCamera();
                            }
                            dispatched = true;
                            break;
                        } else {
                            // Without an overlay, BACK goes back in the WebView history when it
                            // can and closes any push dialog; the key is consumed even when there
                            // is no history.
                            if(webView.canGoBack()){
                                webView.goBack();
                            }
                            dismissDialog();
                            dispatched = true;
                            break;
                        }

                }
        }
        if (!dispatched) {
            dispatched = super.dispatchKeyEvent(event);
        }
        return dispatched;
    }

    /**
     * オーバーレイViewがあるかを判定する
     * @return 有無
     */
    private boolean hasOverlayView() {
        RelativeLayout topContainer = this.findViewById(R.id.top_container);
        // Checks the same two containers as getTopView, so the two methods agree on whether an
        // overlay exists.
        boolean has = topContainer.getChildCount() > 0;
        if (!has) {
            RelativeLayout cameraContainer = this.findViewById(R.id.camera_container);
            has = cameraContainer.getChildCount() > 0;
        }
        return has;
    }

    /**
     * 写真を選択する処理
     *
     * startActivityForResultで起動する
     */
    final void pickImage() {
         /*写真選択画面を起動*/
        final Intent picker = new Intent();
        picker.setType("image/*");
        picker.setAction(Intent.ACTION_PICK);
        // Request code 41 sends the picked image to the photo-edit branch of onActivityResult.
        activity.startActivityForResult(picker, 41);
    }
    /**
     * アクションバーを隠し、300ms後に後続処理を実行する
     */
    final void hideActionBarLater() {
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        // The follow-up CameraContainerRunnable runs 300 ms after the action bar is hidden.
        new Handler().postDelayed(new CameraContainerRunnable(this), 300L);
    }

    /**
     * 受け取った課金情報からPurchaseを生成しアイテムを消費する
     *
     * @param json
     */
    public void verifyInAppPurchase(String json){
        Map purchaseInfo = new HashMap();

        // A null or empty JSON logs unexpected code 234, a parse failure logs 235 and an empty
        // Purchase string logs 236; each path also logs the iab_pidlock_sv_response event.
        if(json != null && json.length() >0){
            Purchase record;
            try{
                // The JSON is parsed as an "inapp" Purchase, which is the record handed to
                // consumeAsync.
                record = new Purchase("inapp", json);
            } catch(JSONException ex){
                AppLog.errorWithThrowable("!!! Lock解除用にPurchase生成してたら例外", ex);
                purchaseInfo.put("exception", ex.toString());
                //--- レコードのパースエラー
                AnalyticsLogger.logEventCycle20("iab_pidlock_sv_response", purchaseInfo);
                AnalyticsLogger.logUnexpected(purchaseInfo, 235);
                return;
            }
            String purchaseStr = record.toString();

            if(purchaseStr != null && purchaseStr.length() >0){
                /*成功*/
                AnalyticsLogger.logEventCycle20("iab_pidlock_sv_response", purchaseInfo);
                try{
                    // Consumption is asynchronous, and consumeListener receives the outcome.
                    billingHelper.consumeAsync(0, record,
                            consumeListener);  // 非同期

                } catch (IllegalStateException e){
                    AppLog.errorWithThrowable("!!! 他の非同期処理が走っていたから例外", e);
                    // When the helper reports that another async operation is running, it is
                    // disposed and set to null, so initBilling can create a fresh one.
                    if(billingHelper != null){
                        billingHelper.dispose();
                        billingHelper = null;
                    }
                }

            }else{
                /*Purchaseの文字列が空*/
                AnalyticsLogger.logEventCycle20("iab_pidlock_sv_response", purchaseInfo);
                AnalyticsLogger.logUnexpected(purchaseInfo, 236);
            }

        }else{
            /*!! ロック解除呼び出しで指定するデータがNULL*/
            AnalyticsLogger.logUnexpected(purchaseInfo, 234);
            AnalyticsLogger.logEventCycle20("iab_pidlock_sv_response", purchaseInfo);
        }
    }

    /**
     * 購入フローの結果を受信して処理する
     *
     * @param resultCode
     * @param data
     */
    private void handlePurchaseResult(int resultCode, Intent data){
        HashMap agument = new HashMap();


        // A missing result intent disposes the billing helper and sends nothing to the server.
        if(data == null){
            disposeBilling();
            AppLog.error(">>>>> 戻り値がカラ !!!");
            return;
        }

        /*responseCodeの結果を受信*/
        int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
        appendLog(">>> 処理結果を data から取得"+"responseCode:"+responseCode);

        // A missing RESPONSE_CODE defaults to -1, so it takes this failure path like any non-zero
        // code.
        if(responseCode != 0){
            /*失敗またはキャンセル*/
            disposeBilling();

            AppLog.debug("失敗データ送信処理: 開始");
            Map postParam = new HashMap();
            // The failure report sends the mode, sequence, both result codes, the raw data string
            // and the product ID from preferences.
            postParam.put(String.valueOf(ApiUrls.KEY_MODE), String.valueOf(ApiUrls.UR_PARAM_DO_PURCHASE));
            postParam.put(String.valueOf(ApiUrls.KEY_SEQUENCE), String.valueOf(preferences.getValue("sequence")));
            postParam.put(String.valueOf(ApiUrls.KEY_RESPONSE_CODE), String.valueOf(responseCode));
            postParam.put(String.valueOf(ApiUrls.KEY_RESULT_CODE), String.valueOf(resultCode));
            postParam.put(String.valueOf(ApiUrls.KEY_DATA), String.valueOf(data.getDataString()));
            postParam.put(String.valueOf(ApiUrls.KEY_PRODUCT_ID), preferences.getValue("productid"));
            // ApiUrls is built from config.getLimit() each time, so the endpoint follows the
            // current config.
            String endPoint = new ApiUrls(config.getLimit()).getPurchaseUrl();
            sendPurchaseData(endPoint, postParam);
            return; //---
        }

        // On success, the purchase data and signature extras are wrapped for the server as a
        // history object holding a one-element array.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        AppLog.debug("課金レスポンス - responseCode:"+responseCode+" / purchaseData:"+purchaseData+" / dataSignature:"+dataSignature);
        String history = null;

        try{
            JSONObject jsonItem = new JSONObject();
            JSONArray historyArray = new JSONArray();
            JSONObject itemData = new JSONObject();
            // Example shape: {history-key: [{detail-key: purchaseData, signature-key:
            // dataSignature}]}, with the keys taken from ApiUrls constants.
            itemData.put(ApiUrls.UR_PARAM_LOG_PURCHASE_DETAIL, purchaseData);
            itemData.put(ApiUrls.UR_PARAM_LOG_PURCHASE_SIGNATURE, dataSignature);
            historyArray.put(itemData);
            jsonItem.put(ApiUrls.UR_PARAM_PURCHASE_HISTORY, historyArray);
            // If building the JSON throws, history stays null, and sendPurchaseData then leaves it
            // out because it skips null values.
            history = jsonItem.toString();
        }catch(Exception e){
            AppLog.errorWithThrowable(">>>>> 新規課金のデータをhistoryの形式に組み直している時に例外発生", e);
        }

        /*
         * 購入情報をサーバーサイドに送信する
         */
        AppLog.debug(">>>>> History JSON:"+history);
        // Also sends the raw signature and both result codes next to the history, posted through
        // sendPurchaseData's sequence and product checks.
        Map postParam = new HashMap();
        postParam.put(String.valueOf(ApiUrls.KEY_MODE), String.valueOf(ApiUrls.UR_PARAM_DO_PURCHASE));
        postParam.put(String.valueOf(ApiUrls.KEY_SEQUENCE), String.valueOf(preferences.getValue("sequence")));
        postParam.put(String.valueOf(ApiUrls.KEY_PRODUCT_ID), String.valueOf(preferences.getValue("productid")));
        postParam.put(String.valueOf(ApiUrls.KEY_HISTORY), history);
        postParam.put(String.valueOf(ApiUrls.KEY_SIGNATURE), dataSignature);
        postParam.put(String.valueOf(ApiUrls.KEY_RESPONSE_CODE), String.valueOf(responseCode));
        postParam.put(String.valueOf(ApiUrls.KEY_RESULT_CODE), String.valueOf(resultCode));
        String endPoint = new ApiUrls(config.getLimit()).getPurchaseUrl();
        sendPurchaseData(endPoint, postParam);
    }

    /**
     * 購入結果をサーバーへ報告する
     */
    final void reportPurchaseResult(String sequenceId, String purchaseInfo, int status, int code, String detail) {
        // An empty sequence ID is sent as null rather than as an empty string.
        String sequence = (sequenceId == null || sequenceId.length() <= 0) ? null : sequenceId;
        String url = new ApiUrls(config.getLimit()).getReportUrl();
        // Every ApiLoader in this class is created with the same id 529 and carries "f_id" from
        // preferences.
        ApiLoader loader = new ApiLoader(this.appGlobal, 529);
        loader.putString("f_id", preferences.getValue("f_id"));
        Map params = new HashMap();
        params.put(String.valueOf(ApiUrls.KEY_MODE), String.valueOf(ApiUrls.UR_PARAM_PURCHASE_REPORT));
        params.put(String.valueOf(ApiUrls.KEY_SEQUENCE), sequence);
        params.put(String.valueOf(ApiUrls.KEY_PURCHASE_INFO), purchaseInfo);
        params.put(String.valueOf(ApiUrls.KEY_STATUS), String.valueOf(status));
        params.put(String.valueOf(ApiUrls.KEY_CODE), String.valueOf(code));
        // The detail field is added only when it is non-null.
        if (detail != null) {
            params.put(String.valueOf(ApiUrls.KEY_DATA), String.valueOf(detail));
        }
        for(Object key : params.keySet()){
            AppLog.debug("POST --- BODY - KEY:"+key+" / VAL:"+params.get(key));
            loader.addPostParam((String)key, (String)params.get(key));
        }
        loader.loadDefault(url, new IabUnlockedCallback(this)); //通信系
    }

    /**
     * Playストアの購入履歴をサーバーへ送信する
     *
     * @param purchaseInfo
     */
    public void sendPlayHistory(String purchaseInfo){
        Map analData = new HashMap();

        // A null receipt logs unexpected code 206 and the event, and sends nothing.
        if(purchaseInfo == null){
            // Receipt is Null
            AppLog.debug(">>>>> Receipt is Null");
            AnalyticsLogger.logUnexpected(analData, 206);  // !!! purchaseInfo is NULL
            AnalyticsLogger.logEventCycle20("iab_send_play_history", analData);

        }else{
            appendLog("Playストア レシート履歴送信："+purchaseInfo);
            String url = new ApiUrls(config.getLimit()).getPurchaseUrl();
            analData.put("url", url);
            ApiLoader loader = new ApiLoader(this.appGlobal, 529);
            loader.putString("f_id", preferences.getValue("f_id"));
            analData.put("f_id", preferences.getValue("f_id"));
            Map params = new HashMap();
            params.put(String.valueOf(ApiUrls.KEY_MODE), String.valueOf(ApiUrls.UR_PARAM_PURCHASE_POST));
            params.put(String.valueOf(ApiUrls.KEY_HISTORY), purchaseInfo);
            // The response-code field carries the constant PURCHASE_ALL_REPORT instead of a real
            // billing response.
            params.put(String.valueOf(ApiUrls.KEY_RESPONSE_CODE), String.valueOf(ApiUrls.PURCHASE_ALL_REPORT));
            for(Object key : params.keySet()){
                AppLog.debug("POST --- BODY - KEY:"+key+" / VAL:"+params.get(key));
                loader.addPostParam((String)key, (String)params.get(key));
                analData.put(key, params.get(key));
            }
            /*
             * Analytics output
             */
            AnalyticsLogger.logEventCycle20("iab_send_play_history", analData);  // send Now!!!
            /*Analyticsへの出力ここまで*/

            loader.loadDefault(url, new PlayHistoryCallback(this)); //通信系
        }
    }

    /**
     * 消費用のリクエストをサーバーへ送信する
     */
    public void sendConsumeRequest(){
        // The sequence, user and product are all read from preferences, so this depends on the
        // values startPurchase and the sequence step stored there.
        String sequenceId = preferences.getValue("sequence");
        String userId = preferences.getValue("f_id");
        String product = preferences.getValue("productid");
        AppLog.debug(">>> SeqID:"+sequenceId+" / f_id:"+userId+" / pID:"+product);
        String url = new ApiUrls(config.getLimit()).getConsumeUrl();
        Map analData = new HashMap();

        AppLog.debug("@@TD getConsumeAsyncToken");
        analData.put("url", url);
        ApiLoader loader = new ApiLoader(this.appGlobal, 529);
        loader.putString("f_id", userId);
        analData.put("f_id", userId);
        Map params = new HashMap();
        params.put(String.valueOf(ApiUrls.KEY_MODE), String.valueOf(ApiUrls.UR_PARAM_DO_PURCHASE_CONSUME));
        params.put(String.valueOf(ApiUrls.KEY_SEQUENCE), sequenceId);
        params.put(String.valueOf(ApiUrls.KEY_PRODUCT_ID), product);
        for(Object key : params.keySet()){
            AppLog.debug("POST --- BODY - KEY:"+key+" / VAL:"+params.get(key));
            loader.addPostParam((String)key, (String)params.get(key));
            analData.put(key, params.get(key));
        }
        /*
         * Analytics output
         */
        AnalyticsLogger.logEventCycle20("iab_pidlock_send_sv", analData);  // send Now!!!
        /*Analyticsへの出力ここまで*/

        loader.loadDefault(url, new LockDataResponseListener(this)); //通信系
    }

    /**
     * シーケンスを取得するリクエスト
     */
    public void requestSequenceId(){
        AppLog.debug("新規課金購入シーケンス開始 --> ProductID:"+productId);
        Map analData = new HashMap();

        // Before startPurchase has run, the call only logs unexpected code 214.
        if(!purchaseReady){
            AnalyticsLogger.logUnexpected(analData, 214);
            AnalyticsLogger.logEventCycle20("iab_seqid_get_sv", analData);

        } else {
            // An empty productId field falls back to the stored preference.
            if (productId == null || productId.length() <= 0) {
                productId = preferences.getValue("productid");
                // A missing preference, or the "zzz" reset marker, logs code 215 and stops without
                // a request.
                if (productId == null || productId.length() <= 0 || productId.equals("zzz")) {
                    AnalyticsLogger.logUnexpected(analData, 215);
                    AnalyticsLogger.logEventCycle20("iab_seqid_get_sv", analData);
                    return; //ここでreturn
                }
            }
            // Posts the purchase mode and the product ID; SequenceIdResponseListener handles the
            // reply.
            String url = new ApiUrls(config.getLimit()).getSequenceUrl();

            analData.put("url", url);
            ApiLoader loader = new ApiLoader(this.appGlobal, 529);
            loader.putString("f_id", preferences.getValue("f_id"));
            analData.put("f_id", preferences.getValue("f_id"));
            Map params = new HashMap();
            params.put(String.valueOf(ApiUrls.KEY_MODE), String.valueOf(ApiUrls.UR_PARAM_DO_PURCHASE));
            params.put(String.valueOf(ApiUrls.KEY_PRODUCT_ID), productId);
            for (Object key : params.keySet()) {
                AppLog.debug("POST --- BODY - KEY:" + key + " / VAL:" + params.get(key));
                loader.addPostParam((String) key, (String) params.get(key));
                analData.put(key, params.get(key));
            }
            loader.close();
            /*
             * Analytics output
             */
            AnalyticsLogger.logEventCycle20("iab_seqid_get_sv", analData);  // Seq取得
            /*Analyticsへの出力ここまで*/
            loader.loadDefault(url, new SequenceIdResponseListener(this)); //通信系
        }
    }

    /**
     * 画像を読み込む（2秒間は再実行しない）
     */
    public void showStartupAd() {
        // Debounce: a second call within 2000 ms returns without starting another load.
        if(!adRequested){
            adRequested = true;
            new Handler().postDelayed(new ResetFlagRunnable(this),
                    2000L);
        }else{
            return;
        }

        ImageLoader ldr = new ImageLoader(this);
        ldr.load(new JsonResponseCallback(this));
    }


    /**
     * デバッグ時のみログ表示欄に追記する
     */
    final void appendLog(String stringId) {
        // Text reaches the on-screen log only in debug mode (timeout 100) and only once logView
        // has been found; each entry goes on a new line.
        if(config.getTimeout() == 100 && logView != null) {
            logView.append("\n" + stringId);
        }
    }



    /**
     * 受け取ったJSONをパースする
     *
     * @param jString
     * @return
     */
    final JSONObject parseJson(String jString){
        // Returns null when the string is not valid JSON, so callers must check for null.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(jString);
        } catch(JSONException e) {
            /*パースできなんだ時は何もしない*/
        }
        return jobj;
    }


    /**
     * アプリ起動時の初期化処理
     */
    private void initialize(){

        /*設定情報をメモリに設定*/
        cookieDomain = config.getHostUrl();
        // The statics are filled before syncCookies runs, because every cookie it writes uses
        // these values.
        cookieSuffix = config.getCookieDomain();
        helpUrl = config.getSupportUrl();

        /*メンバインスタンスの生成／参照*/
        activity = null;
        // The activity reference is needed by code paths that take an Activity, such as pickImage
        // and getRequestedPermissions.
        activity = this;

        this.context = null;
        this.context = getApplicationContext();

        userSed = null;
        // The WebView reference is cleared here; onCreate looks it up again only after this method
        // returns.
        webView = null;
        extras = new HashMap();
        baseInfo = new HashMap();
        // The home URL is the config's base URL, which loadPage and the top menu fall back to.
        homeUrl = config.getBaseUrl();
        currentUrl = null;
        pendingUrl = null;
        userSed = null;

        dialogFactory = null;
        dialog = null;  //------------------- プッシュ用ダイアログ
        // The push dialog factory receives this activity as its DialogCallback.
        dialogFactory = new PushDialogFactory(this);

        /*プリファレンス初期化*/
        preferences = null;
        // Preferences must exist before resetPurchase, which writes the reset markers into them.
        preferences = new Prefs(this);

        /*プッシュハンドラ初期化*/
        pushTracker = null;
        // The push objects are cleared here and created again by registerPush in onStart.
        pushManager = null;
        gcm = null;

        // Disposes any helper and writes "zzz" to the billing preferences, so state left from an
        // earlier run is not reused.
        resetPurchase();

        this.initialized = true;

        /*ACTION_SENDで起動された場合は初期URLを設定し通知を消す*/
        Intent launchIntent = getIntent();
        String action = launchIntent.getAction();
        AppLog.debug("=== CALLED: init / action");
        this.launchUrl = null;
        // Only ACTION_SEND sets launchUrl; it is the home URL plus "?" and que_key, and the
        // matching notification is cleared.
        if(Intent.ACTION_SEND.equals(action)){
            launchUrl = homeUrl+"?"+launchIntent.getStringExtra("que_key");
            clearNotification(launchIntent);
        }

        /*メモリクラスの1/8を画像キャッシュに割り当てる*/
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass returns megabytes, so it is converted to bytes; for 128 MB that is
        // 134217728 bytes, and one eighth, 16777216 bytes, goes to the image cache.
        int memClass = activityManager.getMemoryClass() * 1024 * 1024;

        imageCache = ImageCache.getInstance();
        // The shared cache is initialized before the StampLoader below is created.
        imageCache.init(this, (memClass / 8));
        photoLoader = new StampLoader(activity);
        AppLog.debug(preferences.getValue("regid"));
    }

    /**
     * スプラッシュまで戻る処理
     */
    private void returnToSplash(){
        // The splash screen is started and then the process ends, so no code after this call runs.
        final Intent prepare = new Intent();
        prepare.setClass(BrowserActivity.this, SplashActivity.class);
        startActivity(prepare);
        System.exit(-1);
    }

    /**
     * URLのfuncがcheckinの場合、sedを保存してステータス送信サービスを起動する
     *
     * @param resCode
     */
    public void handleCheckin(String resCode){
        // Example: a link with "?func=checkin&sed=abc" stores "abc" as "sed" and starts the status
        // service in exec_mode "1"; any other func is ignored.
        if(resCode != null && resCode.length() >0) {
            String queryKey = null;
            Uri linkUri = null;

            try{
                linkUri = Uri.parse(resCode);
                queryKey = linkUri.getQueryParameter("func");
                AppLog.debug("func の存在を確認 ---> query_key: " + queryKey);
            }catch(Exception e){
                AppLog.errorWithThrowable(
                        "URIパース生成時にエラー発生 - 対象文字列:"+resCode+" / 例外:"+e.getMessage(), e);
            }

            // A parse failure leaves queryKey null, so this check skips the rest.
            if(queryKey != null && queryKey.length() >0) {
                if (queryKey.equals("checkin")) {
                    try{
                        // userSed is overwritten even when the link has no sed; it becomes null
                        // then, and the top menu falls back to the home URL.
                        userSed = linkUri.getQueryParameter("sed");
                        AppLog.debug("func の存在を確認 ---> user_sed: " + userSed);
                        if(userSed != null && userSed.length() >0){
                            preferences.putValue("sed", userSed);
                        }else{
                            /*sedが無い時は何もしない*/
                            return;
                        }
                    }catch(Exception e){
                        AppLog.errorWithThrowable(
                                "URIパース生成時にエラー発生 - 対象文字列:"+resCode+" / 例外:"+e.getMessage(), e);
                    }
                    if(userSed != null && userSed.length() >0){
                        Intent sendIntent = new Intent(this, StayStatusSendService.class);
                        sendIntent.putExtra("exec_mode", "1");
                        startService(sendIntent);
                    }
                }
            }
        }
    }

    /**
     * 購入系処理を終了させて参照を残さないようにする
     */
    final void disposeBilling(){
        // Setting the helper to null lets initBilling create a new one later.
        if(billingHelper != null){
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * 課金処理の状態をリセットする
     */
    private void resetPurchase(){
        AppLog.debug(">>> 課金処理: 初期化");
        if(billingHelper != null){
            billingHelper.dispose();
            billingHelper = null;

        }
        // "zzz" is the reset marker that requestSequenceId and sendPurchaseData treat as having no
        // value.
        purchaseReady = false;
        productId = null;
        preferences.putValue("productid", "zzz");
        preferences.putValue("sequence", "zzz");
        preferences.putValue("play_enable", "zzz");
        // The helper was just disposed, so this call only deploys the public key.
        checkPurchaseState();
    }

    /**
     * スタンプ設定を初期化し、一時画像データを削除する
     *
     */
    final EncryptedSettings createStampEditor() {
        // Stamp settings go back to "nodata" and the thumbnail and image keys to "zzz".
        EncryptedSettings edit = new EncryptedSettings(this.getApplicationContext());
        edit.put("stamp", "nodata");
        edit.put("stamp_thumb", "zzz");
        edit.put("light_thumb", "zzz");
        edit.put("frame_thumb", "zzz");
        edit.put("stamp_image", "zzz");
        edit.put("light_image", "zzz");
        edit.put("frame_image", "zzz");
        /*一時画像データの削除*/
        try{
            ImageFileCache c2 = new ImageFileCache(this.context);
            c2.clear();
            imageCache.clear(true);
        }catch(Exception e){
            /*例外は無視する*/
        }
        return edit;
    }


    /**
     * 通知クリア
     */
    private void clearNotification(Intent intent){
        PushAlertDialog.dismissDialog();
        NotificationManager manager =
                (NotificationManager)this.context.getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification whose id is in post_id, or id -1 when the extra is absent.
        int nid = intent.getIntExtra("post_id", -1);
        manager.cancel(nid);
    }


    /**
     * 指定パーミッションを要求する
     */
    void getPermissionsAndLaunch(String[] requestedPermissions) {
        // Both permission helpers use request code 1; only the result handler differs.
        requestPermissionsWithCallback(requestedPermissions, 1,
                new PermissionResultHandlerN(this));
    }

    /**
     * 指定パーミッションを要求する
     */
    void getPermissionsAndPickImage(String[] permissions){
        requestPermissionsWithCallback(permissions, 1,
                new PermissionResultHandlerO(this));
    }


    /**
     * 購入データをサーバーへ送信する
     * @param endPoint---- 送信先URL
     * @param map---------　パラメータ
     */
    private void sendPurchaseData(String endPoint, Map map){
        Map httpData = new HashMap();
        // An empty parameter map or a missing endpoint disposes the billing helper and sends
        // nothing.
        if(map.isEmpty()){
            /*送信データが空なら送信しない*/
            disposeBilling();
            return; //------------------------
        }

        if(endPoint == null || endPoint.length() <= 0){
            disposeBilling();
            return;
        }

        String sequence = preferences.getValue("sequence");
        String productId = preferences.getValue("productid");
        httpData.put("sequence", sequence);
        httpData.put("productid", productId);
        // A sequence or product ID that is missing or still "zzz" logs the event and disposes the
        // helper without a request; for example, right after startPurchase the sequence is "zzz",
        // so nothing is sent.
        if(sequence == null || sequence.length() <= 0 || sequence.equals("zzz")){
            /*Analyticsレポートより*/
            AnalyticsLogger.logEventCycle20("iab_purchase_send_sv", httpData);
            disposeBilling();

        }else{
            if(productId == null || productId.length() <= 0 || productId.equals("zzz")){
                AnalyticsLogger.logEventCycle20("iab_purchase_send_sv", httpData);
                disposeBilling();

            }else{
                ApiLoader loader = new ApiLoader(this.appGlobal, 529);
                loader.putString("f_id", preferences.getValue("f_id"));
                httpData.put("f_id", preferences.getValue("f_id"));

                for(Object key : map.keySet()){
                    String value = (String)map.get(key);
                    // Null values are left out of the POST body and the analytics map.
                    if(value != null){
                        AppLog.debug("POST_BODY - K:"+key+" / V:"+value);
                        loader.addPostParam((String)key, value);
                        httpData.put(key, map.get(key));
                    }

                }

                /*Analyticsレポート*/
                AnalyticsLogger.logEventCycle20("iab_purchase_send_sv", httpData);
                loader.loadDefault(endPoint, new PurchaseServerCallback(this)); //通信系

            }
        }
    }

    final boolean playMovie(String url){
        boolean play = false;
        AppLog.debug("===== [moviePlyer] 再生情報URL -> "+url);
        // An empty URL returns false and starts no player.
        if(url.length() <= 0){
            /*URLが無いので戻る*/
            AppLog.error("===== [moviePlyer] 再生メディアのURLが無い");

        }else{
            /*URLの1文字目で向きを決める*/
            int orientation = 1;
            // The first character sets the orientation: "1" gives 1 and "2" gives 2, and in both
            // cases the character is removed; for example "1abc" plays "abc" in orientation 1.
            String head = url.substring(0, 1);
            if(head.equals("1")){
                url = url.substring(1);
                orientation = 1;
            } else if(head.equals("2")){
                url = url.substring(1);
                orientation = 2;
            } else if(head.equals("h")){
                orientation = 2;
            } else {
                // Any other first character is dropped and gives orientation 2.
                url = url.substring(1);
                orientation = 2;
            }
            /*動画を再生するアクティビティを起動*/
            final Intent intent = new Intent(getApplicationContext(), VideoViewActivity.class);
            intent.putExtra("VIDEOURL", url);
            intent.putExtra("ORIENT", orientation);
            startActivity(intent);
            play = true;
        }
        return play;
    }

    /*アップロード中なら確認ダイアログを出し、そうでなければ終了する*/
    private void confirmDestroy() {
        // While an upload is running, an OK/Cancel dialog decides; otherwise push tracking is set
        // to background before the activity finishes.
        if(this.isMediaUploadRunning()){
            String title = (String) getText(R.string.alt_still_mediaup_title);
            String msg = (String) getText(R.string.alt_still_mediaup_msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton("OK", new ExitClickListener(this));
            builder.setNegativeButton("キャンセル", new DismissClickListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            pushTracker.setStatusBackground();
            finish();
        }
    }

    final boolean isMediaUploadRunning(){
        boolean running = false;
        /*写真アップサービスが起動中かを判定*/
        final ActivityManager manager =
                (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // The service counts as running when its canonical class name matches any entry in the
        // running-services list.
        String serviceClassName = MediaUploadService.class.getCanonicalName();
        List<ActivityManager.RunningServiceInfo> infos =
                manager.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo info : infos){
            String className = info.service.getClassName();
            if(serviceClassName.equals(className)){
                running = true;
                break;
            }
        }
        return running;
    }

}
