/*
 * Routes a BrowserActivity's WebView events into that activity's shared fields and into other
 * screens. Page start and finish update the title and progress bar. Finish also records the
 * current URL and any sed query value in activity fields, which the photo branch and the video
 * upload intent later read. shouldOverrideUrlLoading dispatches custom URL schemes by prefix to
 * intents, billing, photo or video upload, or playback, and loads any other URL in the same view.
 * A main-frame load error loads a bundled error page and shows a non-cancelable dialog whose OK
 * button passes the failed URL to a retry or connection-check listener.
 */
package com.elverio.asobo.browser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.util.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class BrowserWebViewClient extends WebViewClient {

    /**
     * Owning activity, whose fields this client reads and writes; RetryClickListener also reaches
     * the WebView through this field.
     */
    final BrowserActivity activity;

    BrowserWebViewClient(BrowserActivity pActivity) {
        this.activity = pActivity;
    }

    @Override
    public void onPageFinished(WebView pView, String pUrl) {

        super.onPageFinished(pView, pUrl);

        // ロードアドレスを破棄
        activity.launchUrl = null;

        //アクションバーにPageのtitleを設定しておく
        activity.setTitle(activity.webView.getTitle());

        // 現在のurlを保持
        activity.currentUrl = activity.webView.getUrl();

        // URLに含まれるsedパラメータを保持
        if (activity.currentUrl != null && activity.currentUrl.contains("sed=")) {
            String[] urldiv = activity.currentUrl.split("\\?");
            for (String s:  urldiv){
                if(s.contains("sed=")){
                    String[] seddiv = s.split("\\&");

                    for (String t: seddiv) {
                        // A piece such as "xsed=1" contains "sed=" but fails startsWith, so it is
                        // skipped. The length check keeps a bare "sed=" from overwriting the
                        // stored value. When several sed parameters appear, the last one wins.
                        if(t.startsWith("sed=") && t.length() > 4){
                            activity.userSed = null;
                            activity.userSed = t.substring(4);
                        }
                    }

                }
            }
        }

    }

    @Override
    public void onPageStarted(WebView pView, String pUrl, Bitmap pFavacon) {

        super.onPageStarted(pView, pUrl, pFavacon);
        // Placeholder title, shown until onPageFinished replaces it with the page title.
        activity.setTitle("Now Loading...");
        activity.activity.setProgressBarVisibility(true);

    }

    /**
     * Older error callback. Unlike the request-based overload, it does not filter out subframe
     * failures, and it uses RetryClickListener, which reloads only after a network check.
     */
    @Override
    public void onReceivedError(WebView pView, int pErrorCode, String pDescription,
            String pFailingUrl) {

        String failingUrl = pFailingUrl;

        // エラー画面を表示
        pView.loadUrl("file:///android_asset/conn_err.html");
        String title = (String) activity.getText(R.string.cannot_sended_title);
        String message = (String) activity.getText(R.string.cannot_sended_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(pView.getContext());
        // The failing URL captured here is the one reloaded once OK is pressed and the network
        // check passes.
        RetryClickListener retryListener = new RetryClickListener(this, failingUrl);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", retryListener);
        // Non-cancelable, so the only way out is OK, which always runs the listener.
        builder.setCancelable(false).create()
                .show();
    }

    /**
     * API 23 variant. Failures of subresources such as images or scripts are only logged and
     * return early, so only a main-frame failure replaces the page.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView pView, WebResourceRequest pRequest,
            WebResourceError pError) {

        // リクエストされたURLを取得している
        AppLog.debug("%%% onRecivedError");
        String failingUrl = pRequest.getUrl().toString();
        AppLog.debug("%%% URL = " + failingUrl);
        if (!pRequest.isForMainFrame()) {
            return;
        }

        // エラー画面を表示
        pView.loadUrl("file:///android_asset/conn_err.html");
        String title = (String) activity.getText(R.string.cannot_sended_title);
        String message = (String) activity.getText(R.string.cannot_sended_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(pView.getContext());
        // The OK button hands the failing URL to ConnectionCheckClickListener instead of
        // RetryClickListener.
        ConnectionCheckClickListener connCheckListener = new ConnectionCheckClickListener(this,
                failingUrl);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", connCheckListener);
        builder.setCancelable(false).create()
                .show();
    }

    /**
     * Returning true tells the WebView this client handled the URL. Every branch returns true
     * except videoto, which returns whatever playMovie reports.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {

        AppLog.debug("[shouldOverrideUrlLoading] CALLED - URL: " + pUrl);

        boolean result = false;
        // handleCheckin sees every URL, custom schemes included, before dispatch.
        activity.handleCheckin(pUrl);
        if (pUrl.startsWith("browserto:")) {
            String sLoadUrl = pUrl.substring("browserto:".length());
            Uri mURI = Uri.parse(sLoadUrl);
            Intent mBrowserIntent = new Intent(Intent.ACTION_VIEW, mURI);
            activity.startActivity(mBrowserIntent);
            result = true;
        } else if (pUrl.startsWith("mailto:")) {
            Uri uri = Uri.parse(pUrl);
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            activity.startActivity(mailIntent);
            result = true;
        } else if (pUrl.startsWith("tel:")) {
            Uri uri = Uri.parse(pUrl);
            Intent telIntent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(telIntent);
            result = true;
        } else if (pUrl.startsWith("acosys:")) {

            // ACOSYS関連操作メニューをここで表示する
            String sLoadUrl = pUrl.substring("acosys:".length());
            // Activityを表示
            Intent menu_intent = new Intent(activity, MenuActivity.class);
            // The text after "acosys:" becomes the menu header. The menu's result returns to the
            // activity under request code 31.
            menu_intent.putExtra("header", sLoadUrl);
            // メニューの種別
            menu_intent.putExtra("ui_type", 2);
            activity.startActivityForResult(menu_intent, 31);
            result = true;

        } else if (pUrl.startsWith("billingto:")) {

            String sLoadUrl = pUrl.substring("billingto:".length());
            AppLog.debug("[billingto] " +
                    "未処理課金データ:確認-1 ---> DB[PURE]未処理確認: 開始");

            // replace removes every occurrence of "billingto:", not only the prefix.
            String rawData = pUrl.replace("billingto:", "");

            // Parsing is positional. The first "&" piece is the item and the second is the user,
            // each with its key stripped; "billingto:item=p1&user_id=u9" yields "p1" and "u9".
            // Swapping the parameter order would swap the values.
            String[] sarray = rawData.split("&");
            String pItemid = sarray[0].replace("item=", "");
            String pUserId = sarray[1].replace("user_id=", "");

            AppLog.debug("pItemid = " + pItemid +
                    " / pUserId = " + pUserId);

            Map<String, Object> billingMap = new HashMap<String, Object>();
            billingMap.put("ProductID", pItemid);
            billingMap.put("UserId", pUserId);

            AppLog.debug(" @@TD 課金処理を実行");
            activity.startPurchase(billingMap);
            result = true;

        } else if (pUrl.startsWith("photoup:")) {
            String sLoadUrl = pUrl.substring("photoup:".length());
            AppLog.debug("[photoup] " +
                    "PHOTO_ID -> " + sLoadUrl + " / 現在のURL --> " + activity.currentUrl);

            // 前回処理時の値をリセット
            activity.effectId = "";
            // Defaults are restored before parsing: an empty reload URL and "true" for both flags.
            // A URL without toast= or reload= therefore leaves those flags at "true". The debug
            // log below labels effectId, frameId and textId as reload URL, toast flag and reload
            // flag.
            activity.frameId = "true";
            activity.textId = "true";
            // URLパラメータからリロード・トースト表示・ＵＲＬを取り出す
            String[] replaceUrl = pUrl.split("&");
            int urlCount = replaceUrl.length;
            for (int i = 0; i < urlCount; i++) {
                // photoup:部分の取り出し
                String s = replaceUrl[i];
                // The checks use contains and run in order, so a piece is taken by the first key
                // it contains. A url piece that also holds "toast=" is still read as the url.
                if (s.contains("photoup:")) {
                    activity.stampId = s.replaceAll("photoup:", "");
                    // リロードＵＲＬ取り出し（デコード要）
                } else if (s.contains("url=")) {
                    s = s.replaceAll("url=", "");
                    try {
                        // UTF-8 is a standard charset, so the catch is not expected to run. If it
                        // did, effectId would keep "".
                        s = URLDecoder.decode(s, "UTF-8");
                        activity.effectId = s;

                    } catch (UnsupportedEncodingException e) {

                    }
                    // リロード用トースト表示フラグ
                } else if (s.contains("toast=")) {

                    activity.frameId = s.replaceAll("toast=", "");
                    // リロードフラグの取り出し
                } else if (s.contains("reload=")) {

                    activity.textId = s.replaceAll("reload=", "");

                }
            }

            AppLog.debug("フォトアップmReloadUrl" + activity.effectId +
                    " ,mToastFlag" + activity.frameId + " ,mReloadFlag" + activity.textId + " ,URL"
                    + pUrl);

            // lightId records the page that was showing when the photo request arrived.
            activity.lightId = activity.currentUrl;

            activity.showStartupAd();

            result = true;
        } else if (pUrl.startsWith("videoup:")) {
            String sLoadUrl = pUrl.substring("videoup:".length());
            AppLog.debug("[videoup] " +
                    "VIDEO_ID -> " + sLoadUrl + " / 現在のURL --> " + activity.currentUrl);

            // Only one upload runs at a time. While one is running, a toast replaces the launch
            // and the URL is still reported as handled.
            if (!activity.isMediaUploadRunning()) {
                Intent uploadIntent = new Intent(activity.getApplicationContext(),
                        MediaUploadActivity.class);
                // The extras carry the id after "videoup:", SELECTER 0, TYPE 2 and the current
                // page URL. The result returns under request code 12.
                uploadIntent.putExtra("MEDIA_ID", sLoadUrl);
                uploadIntent.putExtra("SELECTER", 0);
                uploadIntent.putExtra("TYPE", 2);
                uploadIntent.putExtra("LASTURL", activity.currentUrl);
                activity.startActivityForResult(uploadIntent, 12);

            } else {
                // アップロード中は案内のみ表示する
                Toast.makeText(activity.getApplicationContext(),
                        "バックグラウンドでアップロード中です。" +
                                "\nアップロードが終わるまでお待ち下さい。", Toast.LENGTH_LONG).show();
            }

            result = true;
        } else if (pUrl.startsWith("videoto:")) {
            AppLog.debug("===== [videoto] SCHEME ---> " + pUrl);
            // videoto:以降のvideoのパスを渡す
            String videoPath = pUrl.substring("videoto:".length());
            // When playMovie returns false, the WebView goes on to load the videoto URL itself.
            result = activity.playMovie(videoPath);
        } else {
            // 通常のロード
            pView.loadUrl(pUrl);
            // Ordinary URLs are loaded into this same view and reported as handled.
            result = true;
        }
        return result;
    }
}
