/*
 * Selects a pen colour from the palette row. It clears the marker icons from every cell in the
 * tapped cell's parent row. It then puts an eraser icon on the first or last cell, or a brush icon
 * on any other, sets menuSize, and passes menuSize and itemSize to brushCanvas.setPen.
 */
package com.elverio.photoedit.view;

import android.graphics.PointF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * ユーザが色のアイコンをクリックした際に呼び出される処理。
 *
 */
class FrameStyleListener implements CellSelectListener {
    final PhotoEditView source;

    FrameStyleListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onCellClick(final int index, final View view) {
    	final LinearLayout table = (LinearLayout)view.getParent();
		final int controlCount = table.getChildCount();
		for (int cnt = 0; cnt < controlCount; cnt++) {
			final RelativeLayout tempCell = (RelativeLayout)table.getChildAt(cnt);
			final int childCount = tempCell.getChildCount();

			// Walking backward keeps the remaining child indexes valid as views are removed.
			if (childCount > 1) {
				// 0番目は大枠なので削除しない
				for (int childCnt = childCount - 1; childCnt > 0; childCnt--) {
					tempCell.removeView(tempCell.getChildAt(childCnt));
				}
			}
		}
		
        final RelativeLayout.LayoutParams param = source.createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout cell = (RelativeLayout)view;
		
		// 先頭と末尾のセル
		if (index == 0 || index == controlCount - 1){
			source.menuSize = 0;
			cell.addView(source.createEraserIcon(), param);
		}else{
	        cell.addView(source.createBrushIcon(), param);
			// Palette entries are offset by one because cell 0 is the eraser, so cell 3 reads
			// colorPalette[2].
			source.menuSize = EditToolMenuLayout.colorPalette[index - 1];
		}
		source.brushCanvas.setPen(source.menuSize, source.itemSize, new PointF(
				0, 0));
    }
};
