/*
 * Tap handler for the preview thumbnails that does nothing until filterReady is set. After that,
 * it stores the tapped bitmap as the stamp, clears the filter name and directory, keeps the row
 * index and opens the filter panel for that row.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

class PreviewTapHandler implements BitmapCallback {
	final PhotoEditView editor;
	
	PreviewTapHandler(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int xindex, int yindex) {
		if(!editor.filterReady) {
			return;
		} else {
			editor.stampBitmap = bitmap;
			editor.filterName = null;
			editor.filterDir = null;
			editor.filterId = yindex;
			
			editor.showFilterPanel(yindex);
		}
	}
}
