/*
 * Cell handler that reads the tapped view's string tag and asks the owner's loader for that frame,
 * passing a FrameComposeCallback that knows the view and the cell index.
 */
package com.elverio.photoedit.view;

import android.view.View;

import com.elverio.photoedit.loader.ResultListener;
import com.elverio.photoedit.loader.StampLoader;

class TagLoadItemListener implements CellSelectListener {
	final PhotoEditView owner;

	TagLoadItemListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onCellClick(int index, View view) {
		String tag = (String) view.getTag();
		StampLoader editData = this.owner.editData;
		ResultListener listener = new FrameComposeCallback(this, tag, view, index);
		editData.loadFrame(tag, listener);
	}
}
