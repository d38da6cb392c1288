package com.elverio.photoedit.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * スタンプのカテゴリが選ばれた際に、そのカテゴリのスタンプ一覧を表示する。
 */
class SubItemListener implements CellSelectListener {
	final PhotoEditView owner;
	final RelativeLayout layer;

	SubItemListener(PhotoEditView owner, RelativeLayout layer) {
		this.owner = owner;
		this.layer = layer;
	}

	/**
	 * The cell's tag is the category key; the tapped cell is highlighted and the others cleared.
	 */
	public void onCellClick(int position, View view) {
		LinearLayout row = (LinearLayout) view.getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			// Resource 0 removes the background, which clears the earlier highlight.
			row.getChildAt(i).setBackgroundResource(0);
		}
		view.setBackgroundColor(PhotoEditView.COLOR_ACCENT);

		// The tag must be a String. The strip goes into the layer given at construction.
		this.owner.addFrameItem(this.layer, 54, 44, (String) view.getTag());
	}
}
