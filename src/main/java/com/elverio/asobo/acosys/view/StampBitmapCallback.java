/*
 * Collects stamp thumbnails as they finish loading. Once exactly count have arrived, it rebuilds
 * the slide menu as one framed row of stamps for a single directory, marks the cell at scrollX and
 * index, and sends later taps to StampTapListener. With count 0 the menu is never built.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

class StampBitmapCallback implements BitmapLoadCallback {

	final PhotoEditView editView;
	final ArrayList bitmaps;
	final int count;
	final String dirName;
	final int scrollX;
	final int index;

	StampBitmapCallback(PhotoEditView editView, ArrayList bitmaps, int count,
		String dirName, int scrollx, int index) {
		this.editView = editView;
		this.bitmaps = bitmaps;
		this.count = count;
		this.dirName = dirName;
		this.scrollX = scrollx;
		this.index = index;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		this.bitmaps.add(bitmap);
		if (this.bitmaps.size() == this.count) {
			this.editView.resetSlideMenu();
			HorizontalSlideMenu slideMenu = this.editView.getSlideMenu();
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setTag("stamp");
			int columnNum = 0;
			// A column count of 0 lets setItems derive the columns from the screen width.
			slideMenu.setColumnNum(columnNum);
			slideMenu.setRowNum(1);
			slideMenu.setCellFrame(true);
			slideMenu.setItems(this.bitmaps, null);
			slideMenu.setRedFrame(true);
			slideMenu.setDirName(dirName);
			// Must follow setItems, which creates the grid that selectCell reaches.
			slideMenu.selectCell(this.scrollX, this.index);
			slideMenu.setTapListener(new StampTapListener(this));
		}
	}
}
