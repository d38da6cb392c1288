package com.elverio.photoedit.view;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Called with (0, null) once a category's stamp thumbnails have loaded, or failed to load. It
 * selects the first stamp of the strip.
 */
class FrameCallback implements CellSelectListener, Runnable {
	final PhotoEditView owner;

	FrameCallback(PhotoEditView owner) {
		this.owner = owner;
	}

	/**
	 * new Handler() uses the calling thread's Looper, so this must be called on a thread that has
	 * one, such as the UI thread.
	 */
	public void onCellClick(int position, View view) {
		// Thumbnails that are already cached report back before addFrameItem attaches the strip,
		// so the cell is looked up once the current work is done.
		new Handler().post(this);
	}

	public void run() {
		// The stamp strip is in the upper layout of the stamp panel (rootLayout child 2). There is
		// none once the panel has closed, and it is empty when the thumbnails failed to load.
		RelativeLayout upperLayout = (RelativeLayout) ((RelativeLayout) this.owner.rootLayout.getChildAt(2)).getChildAt(1);
		if (upperLayout == null || upperLayout.getChildCount() == 0 || ((RelativeLayout) upperLayout.getChildAt(0)).getChildCount() == 0) {
			return;
		}
		LinearLayout items = this.owner.getItemContainer();
		if (items.getChildCount() > 0) {
			// Acts as a tap on the first cell; FrameItemListener replaces index 0 with the
			// matching JSON position.
			new FrameItemListener(this.owner).onCellClick(0, items.getChildAt(0));
		}
	}
}
