/*
 * Reacts to a click in the connection dialog by starting a network check. When the check finishes,
 * it either loads the stored URL or goes back in the web view. onClick creates the checker and
 * passes this object as the completion Runnable, so run() relies on the checker set there.
 */
package com.elverio.asobo.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 接続確認ダイアログクリック時
 */
class ConnectionCheckClickListener implements DialogInterface.OnClickListener, Runnable {

    final BrowserWebViewClient parent;
    final String url;
    NetworkChecker checker;

    ConnectionCheckClickListener(BrowserWebViewClient parent, String url) {
        this.parent = parent;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The server check answers later; run() decides then.
        checker = new NetworkChecker(parent.activity);
        // Any dialog button starts the check, because which is not examined.
        checker.checkNetwork(this);
    }

    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager)
                parent.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // All three conditions must hold to load the URL: an active NetworkInfo, that network
        // connected, and the checker's succeeded flag set. A null NetworkInfo means no active
        // network and leads to goBack.
        boolean networkAvailable = checker.succeeded;
        if (info != null && info.isConnected() && networkAvailable) {
            // 接続に成功していればURLに移動
            parent.activity.webView.loadUrl(url);
        } else {
            // 接続できなければ前の画面に戻る
            parent.activity.webView.goBack();
        }
    }
}
