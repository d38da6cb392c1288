/*
 * Finishes a stamp download by cancelling the loader's downloader and hiding the loading view.
 * When showLoadError reports an error the callback gets null lists; otherwise it gets parallel
 * lists of cached stamp bitmaps and names for the prefix group.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

import java.util.ArrayList;

class StampListListener implements ResultListener {
    final String prefix;
    final PhotoEditLoader loader;
    final ListResultCallback callback;
    StampListListener(PhotoEditLoader pel, ListResultCallback cb, String pf) {
    	loader = pel;
    	callback = cb;
    	prefix = pf;
    }
	@Override
	public void onResult(boolean failed, Bitmap bm) {
  		loader.downloader.cancel();
  		loader.dismissLoadingView();
    	if(loader.showLoadError(failed)){
    		callback.onResult(null, null);
    	}else{
    		ImageFileCache ic2 = new ImageFileCache(loader.context);
			ArrayList<String> serials = ic2.listCacheNames("stamp_", prefix, 1);
			int lightcount = serials.size();
			ArrayList<Bitmap> stampBitmaps = new ArrayList<Bitmap>();
			ArrayList<String> stampNames = new ArrayList<String>();
    		for(int i = 0; i < lightcount; i++){
    			String serial = serials.get(i);
    			Bitmap bitmap = ic2.loadBitmap("stamp_",prefix, serial);
    			stampBitmaps.add(bitmap);
    			// Names join parts with "##": prefix "a1" and serial "003" give "stamp_##a1##003".
    			String item = "stamp_" + "##" + prefix + "##" + serial;
    			stampNames.add(item);
    		}
			callback.onResult(stampBitmaps, stampNames);
    	}
	}
	
}
