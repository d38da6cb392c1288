package com.elverio.photoedit.view;

import android.view.View;

import com.elverio.asobo.browser.BrowserActivity;

/**
 * 中断確認ダイアログで OK が選ばれた場合に編集画面を閉じ、WebView を再表示する。
 */
class ConfirmDialogListener implements ChoiceCallback {
	final PhotoEditView owner;

	ConfirmDialogListener(PhotoEditView owner) {
		this.owner = owner;
	}

	/**
	 * -1 is DialogInterface.BUTTON_POSITIVE; Cancel leaves the editor open. The context must be a
	 * BrowserActivity.
	 */
	public void onChoice(int which) {
		switch (which) {
		case -1:
			// The editor is closed before the WebView is made visible again; any other button
			// value does nothing.
			this.owner.close();
			((BrowserActivity) this.owner.context).setWebViewVisibility(View.VISIBLE);
			break;
		}
	}
}
