/*
 * Turns a shape-cell tap into a crop frame: the crop view is made visible, and setObject receives
 * square for 0, tetragon for 1 and circle for 2.
 */
package com.elverio.photoedit.view;

import android.view.View;

/**
 * 画像のトリミング処理でユーザが選択肢を選んだ際に呼び出される処理。
 *
 */
class CropShapeSelectListener implements CellSelectListener {
    final PhotoEditView source;

    CropShapeSelectListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onCellClick(final int index, View view) {
        // 選択された形のトリミング領域を表示する
        
        source.modeView.setVisibility(View.VISIBLE);
    	
        // Any other index leaves the crop view visible with its frame unchanged.
        switch(index){
        case 0:
        	source.modeView.setObject(CropView.IMAGE_MODE_SQUARE);
            break;
        case 1:
        	source.modeView.setObject(CropView.IMAGE_MODE_TETRAGON);
            break;
        case 2:
        	source.modeView.setObject(CropView.IMAGE_MODE_CIRCLE);
            break;
        }
    }
};
