/*
 * Turns a tap on a parent cell into a thumbnail load: the tapped index picks the name from the
 * builder's list, and the bitmap is ignored.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

class MenuTapListener implements BitmapCallback {

	final StampMenuBuilder stampBuilder;

	MenuTapListener(StampMenuBuilder stampBuilder) {
		this.stampBuilder = stampBuilder;
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int scrollX, int index) {
		String stampParent = (String) this.stampBuilder.names.get(index);
		stampBuilder.editView.loadStampThumbs(stampParent, 0, -1);
	}
}
