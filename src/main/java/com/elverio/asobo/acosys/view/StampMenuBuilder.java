/*
 * Collects the parent-stamp thumbnails. When count have arrived, it rebuilds the slide menu as one
 * row of three fixed columns without the red frame. A tap goes to MenuTapListener, which looks up
 * the parent name in names by the tapped cell index.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

class StampMenuBuilder implements BitmapLoadCallback {

	final PhotoEditView editView;
	final ArrayList bitmaps;
	final int count;
	final ArrayList names;

	StampMenuBuilder(PhotoEditView editView, ArrayList bitmaps, int count,
		ArrayList names) {
		this.editView = editView;
		this.bitmaps = bitmaps;
		this.count = count;
		this.names = names;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		this.bitmaps.add(bitmap);
		if (this.bitmaps.size() == this.count) {
			this.editView.resetSlideMenu();
			HorizontalSlideMenu slideMenu = this.editView.getSlideMenu();
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setTag("stamp_parent");
			int columnNum = 3;
			slideMenu.setColumnNum(columnNum);
			slideMenu.setRowNum(1);
			slideMenu.setCellFrame(true);
			slideMenu.setItems(this.bitmaps, null);
			slideMenu.setRedFrame(false);
			slideMenu.setTapListener(new MenuTapListener(this));
		}
	}

}
