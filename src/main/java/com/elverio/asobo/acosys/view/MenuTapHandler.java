package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

import com.elverio.util.AppLog;

/**
 * Handles taps on the filter parent menu by the tapped row index.
 */
class MenuTapHandler implements BitmapCallback {
	final FilterMenuPopulator parent;
	
	MenuTapHandler(FilterMenuPopulator parent) {
		this.parent = parent;
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int xindex, int yindex) {
		AppLog.debug("position"+yindex);
		// Throws if yindex is outside the labels list, even for index 0 which does not use dir.
		String dir = (String)parent.labels.get(yindex);
		AppLog.debug("position"+yindex+"dir"+dir);
		// Row 0 reopens the filter menu, every other row loads thumbnails from the tapped label's
		// directory.
		if(yindex==0) {
			parent.editor.loadFilterPreviewIndex();
		} else {
			parent.editor.loadFilterThumbs(dir,parent.editor.scrollX,parent.editor.fileIndex);
		}		
	}     	
}
