/*
 * Loader callback for one stamp category: non-null bitmaps replace the menu content, with tags and
 * an enabled scroll bar. Either way the listener then gets onCellClick(0, null), so it must accept
 * a null view.
 */
package com.elverio.photoedit.view;

import com.elverio.photoedit.loader.ListResultCallback;

import java.util.ArrayList;

class StampResultCallback implements ListResultCallback{

	final EditToolMenuLayout menu;
	final CellSelectListener listener;
	
	StampResultCallback(EditToolMenuLayout menu, CellSelectListener listener){
		this.menu = menu;
		this.listener = listener;
	}

	@Override
	public void onResult(ArrayList bitmaps, ArrayList tags) {
		if(bitmaps != null){
			menu.setBitmaps(bitmaps);
			menu.setTags(tags);
			menu.setUI(bitmaps);
			menu.setScrollBarEnabled(true);
		}
		listener.onCellClick(0, null);
	}

	
};
