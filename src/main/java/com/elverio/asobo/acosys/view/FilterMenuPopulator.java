/*
 * Builds the top-level filter menu. It gathers thumbnails and, once expectedCount have been
 * delivered, shows them as a framed, unlabeled, two-column, one-row menu tagged "filter_parent".
 * Taps go to MenuTapHandler.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

class FilterMenuPopulator implements BitmapLoadCallback { 
	final PhotoEditView editor;
	final ArrayList bitmaps;
	final int expectedCount;
	/**
	 * These labels are not displayed; MenuTapHandler reads them by the tapped row to get a
	 * directory name.
	 */
	final ArrayList labels;
	
	FilterMenuPopulator(PhotoEditView editor,ArrayList bitmaps,int expectedCount,ArrayList labels) {
		this.editor = editor;
		this.bitmaps = bitmaps;
		this.expectedCount = expectedCount;
		this.labels = labels;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		bitmaps.add(bitmap);
		if(bitmaps.size()==expectedCount) {
			editor.resetSlideMenu();
			editor.decoLayer.setClickable(true);
			
			HorizontalSlideMenu slideMenu = editor.getSlideMenu();
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setTag("filter_parent");
			slideMenu.setColumnNum(2);
			slideMenu.setRowNum(1);
			slideMenu.setCellFrame(true);
			slideMenu.setItems(bitmaps,null);
			slideMenu.setRedFrame(false);	
			slideMenu.setTapListener(new MenuTapHandler(this));
		}				
	}
}
