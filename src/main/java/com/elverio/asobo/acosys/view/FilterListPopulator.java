/*
 * Collects filter thumbnails as ImageLoadTask delivers them. Once expectedCount have arrived, it
 * fills the shared slide menu with them as a one-row filter list tagged "filter", with fixed
 * labels. It also restores the cell given by gridColumns and gridRows and sends taps to
 * FilterSelectHandler.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

class FilterListPopulator implements BitmapLoadCallback { 
	final PhotoEditView editor;
	final ArrayList bitmaps;
	final int expectedCount;
	final String dirName;
	final int gridColumns,gridRows;
	final ArrayList labels;
	
	FilterListPopulator(PhotoEditView editor,
			ArrayList bitmaps,int count,String dirName,int gridColumns,int gridRows,ArrayList labels) {
		this.editor = editor;
		this.bitmaps = bitmaps;
		expectedCount = count;
		this.dirName = dirName;
		this.gridColumns = gridColumns;
		this.gridRows = gridRows;
		this.labels = labels;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		bitmaps.add(bitmap);
		// The == test runs on every arrival, so the menu is built once, when the last expected
		// bitmap lands. Any extra arrivals never rebuild it, and if fewer bitmaps come it is never
		// shown.
		if(bitmaps.size()==expectedCount) {
			editor.resetSlideMenu();
			editor.decoLayer.setClickable(true);
			HorizontalSlideMenu slideMenu = editor.getSlideMenu();
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setTag("filter");
			slideMenu.setColumnNum(0);
			slideMenu.setRowNum(1);
			// This local list shadows the labels field. The menu displays these fixed strings,
			// while FilterSelectHandler looks up the field's labels by row index.
			ArrayList labels = new ArrayList();
			String[] labelArray = new String[] {"　無し　","　美肌　","　美白　","　小顔　","　美顔　","高級美顔","美人補正","　ギャル　"," 小悪魔 ","キラキラ","うるおい","かわいい"," オーラ ","　二重　"," 痩せ顔 ","　自然　","シミ取り","シワ取り","ビューティ","セクシー"};
			for(int ii=0;ii<labelArray.length;ii++) {
				labels.add(labelArray[ii]);	
			}
			slideMenu.setCellFrame(false);
			slideMenu.setItems(bitmaps,labels);
			slideMenu.setRedFrame(false);
			slideMenu.setDirName(dirName);
			slideMenu.setCurrentCell(gridColumns,gridRows);
			slideMenu.setTapListener(new FilterSelectHandler(this));
		}				
	}
}
