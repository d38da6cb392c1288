/*
 * Loader callback for frame thumbnails: stores tags before bitmaps so setUI can attach them to
 * cells, rebuilds the menu and enables the scroll bar.
 */
package com.elverio.photoedit.view;

import com.elverio.photoedit.loader.ListResultCallback;

import java.util.ArrayList;

class FrameResultCallback implements ListResultCallback{

	final EditToolMenuLayout menu;

	FrameResultCallback(EditToolMenuLayout menu){
		this.menu = menu;
	}

	@Override
	public void onResult(ArrayList bitmaps, ArrayList tags) {
		menu.setTags(tags);
		menu.setBitmaps(bitmaps);
		menu.setUI(bitmaps);
		menu.setScrollBarEnabled(true);
	}
};
