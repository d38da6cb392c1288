/*
 * Click handler that disables the given button, so further taps are ignored, and then hides the
 * help web view.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;
import android.widget.ImageView;

class ClickOnceListener implements View.OnClickListener {

	final ImageView button;
	final HelpWebView editor;

	ClickOnceListener(HelpWebView webview,ImageView button) {
		this.editor = webview;
		this.button = button;
	}

	@Override
	public void onClick(View v) {

		button.setEnabled(false);
		editor.hide();
	}

}
