/*
 * WebViewClient for the help page that shows an error overlay in the help view when a load fails.
 * It makes the err_msg_con container visible and styles the err_msg text bold with a black shadow
 * sized by screen density.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

	class ErrorWebViewClient extends WebViewClient {
		final HelpWebView host;
		
		ErrorWebViewClient(HelpWebView helpWebView) {
			this.host = helpWebView;
		}

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	    }

	    // ネットワークエラーが出たら以下が実行されるのでエラー画面を追加。
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description,
	            String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        AppLog.debug("webViewエラー"+errorCode+description+failingUrl);
	        
	        RelativeLayout errCov = (RelativeLayout)host.helpView.findViewById(R.id.err_msg_con);
	        errCov.setVisibility(View.VISIBLE);
	        TextView errMsg = (TextView)host.helpView.findViewById(R.id.err_msg);
	        errMsg.setTypeface(Typeface.DEFAULT_BOLD);
	        // The shadow radius is 5 times the density and the offset equals the density in each
	        // direction. With a density of 2.0 that gives a 10 px blur shifted 2 px right and 2 px
	        // down.
	        float density = new ScreenInfo(host.appGlobal).getDensity();
	        errMsg.setShadowLayer(5*density, density, density, 0xff000000);	        	        
	    }

	}
