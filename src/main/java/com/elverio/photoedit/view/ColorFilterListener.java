/*
 * Index 0 restores previewBitmap as sourceBitmap; any other index applies the ColorMatrix held in
 * the cell's tag to a mutable ARGB_8888 copy. In either case size and layout are refreshed and the
 * cell is marked selected.
 */
package com.elverio.photoedit.view;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.view.View;

/**
 * エフェクト画面でユーザが画像をクリックした際に呼び出される処理。
 * ユーザが選択したエフェクトのプレビュー画面を再描画する。
 *
 */
class ColorFilterListener implements CellSelectListener {
    final PhotoEditView source;

    ColorFilterListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onCellClick(final int index, final View view) {
        final ColorMatrix colorMatrix = (ColorMatrix)view.getTag();
        
        if (index == 0){
        	// フィルタなしの場合は元の画像を表示する
        	source.sourceBitmap = source.previewBitmap;
        }else{
            // カラーフィルタを適用した画像を生成
        	Bitmap grayBitmap = source.previewBitmap.copy(Bitmap.Config.ARGB_8888, true);

    		// The matrix is applied to the copy, so previewBitmap stays unfiltered for index 0 and
    		// for later choices.
    		source.imageHelper.applyColorMatrix(grayBitmap, colorMatrix);

    		source.sourceBitmap = grayBitmap;
        }

    	source.updateBitmapSize();
    	
    	source.applyImageLayout();
    	
    	source.markSelected(view, index);
    }
};
