/*
 * Reverts a submenu's preview on cancel. The submenu layout is removed from rootLayout and the
 * main scroll is restored. previewBitmap is then put back as sourceBitmap before updateBitmapSize
 * and applyImageLayout are called.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * キャンセルボタンが押された際に呼び出される処理。
 * 変更前のBitmap画像に戻す
 *
 */
class CancelClickListener implements View.OnClickListener {
    final PhotoEditView source;
    final RelativeLayout paramView;

    CancelClickListener (PhotoEditView source, RelativeLayout paramView) {
        this.source = source;        
        this.paramView = paramView;             
    }

    @Override
    public void onClick(View v) {
        source.rootLayout.removeView(paramView);
        source.setMainScroll(source.rootLayout);
        
        source.sourceBitmap = source.previewBitmap;

    	source.updateBitmapSize();
    	
    	source.applyImageLayout();
    }
};
