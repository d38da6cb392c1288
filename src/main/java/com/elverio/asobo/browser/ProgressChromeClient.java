/*
 * Sends a WebView's page-load progress to the window progress bar, scaling 0–100 to the window's
 * 0–10000 range (45 becomes 4500), and hides the bar when loading reaches 100.
 */
package com.elverio.asobo.browser;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

// ページロードのプログレスバー出力
class ProgressChromeClient extends WebChromeClient {
    final BrowserActivity activity;

    ProgressChromeClient(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int process) {
        // プログレスバーの表示
        activity.activity.setProgress(process * 100);
        if(process == 100) {
        	activity.activity.setProgressBarVisibility(false);
        }
    }
}
