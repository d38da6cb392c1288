package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

import java.util.ArrayList;

class ThumbCollector implements ResultListener {
	final int expectedCount;
	final PhotoEditLoader loader;
	final ListResultCallback callback;
	ThumbCollector(PhotoEditLoader pel, int count, ListResultCallback cb){
		this.loader = pel;
		this.expectedCount = count;
		this.callback = cb;
	}
	@Override
	public void onResult(boolean failed, Bitmap bm) {
		// Counts every result, failed or not. The lists are built only when the count equals
		// expectedCount, so a count that skips past it never finishes.
		loader.lightThumbCount++;
		loader.updateProgress(loader.lightThumbCount);
		if (loader.lightThumbCount == expectedCount) {
			loader.dismissLoadingView();
			// Only the failed flag of the last result decides whether an error is shown; the
			// loader keeps it set from an earlier failure until the next load starts.
			if(loader.showLoadError(failed)){
				// do nothing
			}else{
				ArrayList<Bitmap> bmList = new ArrayList<Bitmap>();
				ArrayList<String> nameList = new ArrayList<String>();
				for (int p = 0; p < loader.lightCategories.size(); p++) {
	        		ImageFileCache ic = new ImageFileCache(loader.context);
	        		String cid = loader.lightCategories.get(p);
	        		// Each category's thumbnail is read from the disk cache as thum.png, and may
	        		// be null.
	        		Bitmap thumbnail = ic.loadBitmap("light_", cid, "thum.png");
	        		bmList.add(thumbnail);
	        		nameList.add(cid);
				}
				callback.onResult(bmList, nameList);
			}
		}		
	}
}
