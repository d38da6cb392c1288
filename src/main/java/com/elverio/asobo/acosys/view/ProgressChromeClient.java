package com.elverio.asobo.acosys.view;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hides the shared loading indicator once the help page has finished loading.
 */
class ProgressChromeClient extends WebChromeClient {
	final HelpWebView host;

	ProgressChromeClient(HelpWebView helpWebView) {
		this.host = helpWebView;
	}

	@Override
	public void onProgressChanged(WebView view, int process) {
		super.onProgressChanged(view, process);
		// Progress runs from 0 to 100, and the indicator is hidden only at the full value.
		if (process == 100) {
			host.appGlobal.hideOverlay("@indicator");
		}
	}
}
