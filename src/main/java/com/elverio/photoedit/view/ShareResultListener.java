/*
 * Reaches the PhotoEditView through the wrapped ShareClickListener. On BUTTON_POSITIVE it casts
 * that view's context to BrowserActivity, which the context must be, and shares sourceBitmap; any
 * other choice does nothing.
 */
package com.elverio.photoedit.view;

import android.content.DialogInterface;

import com.elverio.asobo.browser.BrowserActivity;

/**
 * 確認ダイアログで肯定が選ばれた場合に編集画像をアクティビティへ渡す。
 *
 */
class ShareResultListener implements ChoiceCallback {
    final ShareClickListener source;

    ShareResultListener (ShareClickListener source) {
        this.source = source;
    }

    @Override
	public void onChoice (final int which) {
    	switch(which) {
    	case DialogInterface.BUTTON_POSITIVE:
            ((BrowserActivity)source.source.context).shareEditedImage(source.source.sourceBitmap);
    		break;
    	}
    }
};
