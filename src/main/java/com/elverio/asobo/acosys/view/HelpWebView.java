/*
 * Shows a help page as a popup. The help layout is inflated into this view, and its WebView loads
 * a fixed page with JavaScript on and with error and progress clients attached; the close button
 * is wired through ClickOnceListener. Showing hides the app-wide "@indicator" overlay. Closing
 * tears the WebView down and removes this popup from its parent, which must be a RelativeLayout.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.browser.R;

public class HelpWebView extends BasePopupView {
	RelativeLayout helpView = null;
	private WebView webView = null;

	public AppGlobal appGlobal = null;

	public HelpWebView(Context context) {
		super(context);
		// The context must be an Activity, since the application object is reached through it
		// before the page loads.
		Activity activity = (Activity)this.context;
		appGlobal = (AppGlobal) activity.getApplication();
		loadHelpPage();
	}

	private void dismiss(){
		removeView(this.helpView);
		// Detaches both clients and stops loading before the WebView is destroyed and dropped.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.stopLoading();
		webView.destroy();
		webView = null;
		((RelativeLayout)this.getParent()).removeView(this);
	}

	@Override
	public void loadHelpPage() {
		super.loadHelpPage();
		this.helpView = (RelativeLayout) LayoutInflater.from(
			this.context).inflate(R.layout.acosys_help_webview, null);
		this.addView(this.helpView);
		this.webView = (WebView)this.helpView.findViewById(R.id.webview);
		String registUrl = "http://help.example/lite/kakunin/how_to_android.php";
		this.webView.loadUrl(registUrl);
		WebSettings webSetting = this.webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new ErrorWebViewClient(this));
		this.webView.setWebChromeClient(new ProgressChromeClient(this));
		ImageView close = (ImageView) helpView.findViewById(R.id.close);
		close.setOnClickListener(new ClickOnceListener(this, close));
	}

	@Override
	public void onShow() {
		super.onShow();
		this.appGlobal.hideOverlay("@indicator");
	}

	@Override
	public void onClose() {
		super.onClose();
		dismiss();
	}

}
