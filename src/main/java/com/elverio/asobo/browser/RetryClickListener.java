package com.elverio.asobo.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class RetryClickListener implements DialogInterface.OnClickListener {

    final BrowserWebViewClient webViewClient;
    final String url;

    RetryClickListener(BrowserWebViewClient pWebViewClient, String pUrl) {
        this.webViewClient = pWebViewClient;
        this.url = pUrl;
    }

    @Override
    public void onClick(DialogInterface pDialogInterface, int i) {

        ConnectivityManager cm = (ConnectivityManager) webViewClient.activity.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // ネットワークの接続確認ができた場合のみリトライ
        NetworkChecker checker = new NetworkChecker(webViewClient.activity);
        boolean result = checker.checkNetwork();
        if (ni != null && ni.isConnected() && result) {
            webViewClient.activity.webView.loadUrl(this.url);
        } else {
            // ネットワーク接続がない場合は、1つ前の画面に戻る
            webViewClient.activity.webView.goBack();
        }
    }
}
