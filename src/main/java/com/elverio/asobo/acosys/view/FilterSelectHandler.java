/*
 * Tap handler for the filter list. It stores the tapped row's label and index, together with the
 * slide menu's directory, as the editor's current filter, then calls addDecoView with those three
 * values.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

import com.elverio.util.AppLog;

class FilterSelectHandler implements BitmapCallback { 
	final FilterListPopulator parent;
	
	FilterSelectHandler(FilterListPopulator filterListPopulator) {
		parent = filterListPopulator;
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int xindex, int yindex) {
		// yindex indexes the populator's labels field, so a row beyond that list's size throws
		// IndexOutOfBoundsException.
		parent.editor.filterName = (String)parent.labels.get(yindex);
		parent.editor.filterId = yindex;
		
		HorizontalSlideMenu slideMenu = parent.editor.getSlideMenu();
		String dirName = slideMenu.getDirName();
		parent.editor.filterDir = dirName;
		AppLog.debug("ファイル名"+parent.editor.filterName);
		parent.editor.addDecoView(parent.editor.filterDir,parent.editor.filterName,parent.editor.filterId);  
	}
}
