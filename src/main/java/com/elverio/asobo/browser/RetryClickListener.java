/*
 * Retries a failed page load from the error dialog. Pressing OK starts a NetworkChecker with this
 * object as its callback. run then reloads the saved URL only when the active network is connected
 * and checker.succeeded is true; otherwise the WebView steps back. run reads checker, so it
 * depends on onClick having run first.
 */
package com.elverio.asobo.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class RetryClickListener implements DialogInterface.OnClickListener, Runnable {

    final BrowserWebViewClient webViewClient;
    final String url;
    /**
     * Assigned in onClick and null until then.
     */
    NetworkChecker checker;

    RetryClickListener(BrowserWebViewClient pWebViewClient, String pUrl) {
        this.webViewClient = pWebViewClient;
        this.url = pUrl;
    }

    @Override
    public void onClick(DialogInterface pDialogInterface, int i) {
        // ネットワークの接続確認ができた場合のみリトライ (結果は run() で受け取る)
        checker = new NetworkChecker(webViewClient.activity);
        checker.checkNetwork(this);
    }

    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager) webViewClient.activity.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        boolean result = checker.succeeded;
        if (ni != null && ni.isConnected() && result) {
            webViewClient.activity.webView.loadUrl(this.url);
        } else {
            // ネットワーク接続がない場合は、1つ前の画面に戻る
            webViewClient.activity.webView.goBack();
        }
    }
}
