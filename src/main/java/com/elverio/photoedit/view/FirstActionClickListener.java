/*
 * Forwards each tap straight to brushCanvas.undo on the PhotoEditView; it keeps no state besides
 * that reference.
 */
package com.elverio.photoedit.view;

import android.view.View;

/**
 * 描画履歴を1つ前に戻す。
 *
 */
class FirstActionClickListener implements View.OnClickListener {
    final PhotoEditView source;

    FirstActionClickListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onClick(View v) {
    	source.brushCanvas.undo();
    }
};
