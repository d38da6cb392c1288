/*
 * Cell handler that reads the tapped view's tag as a string and asks the loader for that bitmap,
 * with BitmapComposeCallback drawing the result.
 */
package com.elverio.photoedit.view;

import android.view.View;

class TagBitmapItemListener implements CellSelectListener {
	final PhotoEditView owner;

	TagBitmapItemListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onCellClick(int index, View view) {
		String tag = (String) view.getTag();
		if (!this.owner.editData.loadBitmap(tag, new BitmapComposeCallback(this, view, index))) {
			return;
		}
	}
}
