/*
 * Selects a pen size from the size row. Markers are cleared from every cell in the tapped cell's
 * row, and an icon from createIconLayout(index) goes on the tapped cell. itemSize becomes density
 * times opacityLevels[index], and then setPen receives menuSize and itemSize.
 */
package com.elverio.photoedit.view;

import android.graphics.PointF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * ユーザがサイズのアイコンをクリックした際に呼び出される処理。
 *
 */
class ThumbnailSelectListener implements CellSelectListener {
    final PhotoEditView source;

    ThumbnailSelectListener (PhotoEditView source) {
        this.source = source;             
    }

    public void onCellClick(final int index, final View view) {
        final LinearLayout table = ((LinearLayout)view.getParent());
		final int controlCount = table.getChildCount();
		for (int cnt = 0; cnt < controlCount; cnt++) {
			final RelativeLayout tempCell = (RelativeLayout)table
					.getChildAt(cnt);
			final int childCount = tempCell.getChildCount();
			
			if (childCount > 1) {
				// 0番目は大枠なので削除しない
				for (int childCnt = childCount - 1; childCnt > 0; childCnt--) {
					tempCell.removeView(tempCell.getChildAt(childCnt));
				}
			}
		}
		
        final RelativeLayout.LayoutParams param = source.createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);

        final RelativeLayout cell = (RelativeLayout)view;
        cell.addView(source.createIconLayout(index), param);
        // Example: density 2 and an entry of 5 give itemSize 10. The cast truncates, so density
        // 1.5 and an entry of 5 give 7.
        source.itemSize = (int)(source.density * EditToolMenuLayout.opacityLevels[index]);
        source.brushCanvas.setPen(source.menuSize, source.itemSize, new PointF(
				0, 0));
    }
};
