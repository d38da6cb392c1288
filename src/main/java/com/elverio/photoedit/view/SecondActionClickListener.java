/*
 * Forwards each tap straight to brushCanvas.redo on the PhotoEditView; it keeps no state besides
 * that reference.
 */
package com.elverio.photoedit.view;

import android.view.View;

/**
 * 描画履歴を1つ先に進める。
 *
 */
class SecondActionClickListener implements View.OnClickListener {
    final PhotoEditView source;

    SecondActionClickListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onClick(View v) {
    	source.brushCanvas.redo();
    }

};
