/*
 * Opens the two-button dialog through worker, passing a ShareResultListener that wraps this
 * listener and reaches the PhotoEditView through it.
 */
package com.elverio.photoedit.view;

import android.view.View;

/**
 * 共有ボタンが押された際に呼び出される処理。
 * 確認ダイアログを表示する。
 *
 */
class ShareClickListener implements View.OnClickListener {
    final PhotoEditView source;

    ShareClickListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onClick(View v) {
		source.worker.showSecondOkCancelDialog(new ShareResultListener(this));
    }
};
