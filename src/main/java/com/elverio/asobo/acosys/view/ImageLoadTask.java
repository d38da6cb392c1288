/*
 * Background task that loads one image from the editor's storage and passes it to a
 * BitmapLoadCallback on the UI thread.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.Arrays;

import com.elverio.util.AppLog;

class ImageLoadTask extends AsyncTask {
	final PhotoEditView editor;
	BitmapLoadCallback callback;

	public ImageLoadTask(PhotoEditView photoEditView,
			BitmapLoadCallback bitmapLoadCallback) {
		editor = photoEditView;
		callback = bitmapLoadCallback;
	}

	protected Bitmap loadImage(String... params) {
        Bitmap resultBitmap =null;
        // The parameters are positional: image name, then directory, then key. Fewer than three
        // throws ArrayIndexOutOfBoundsException.
        String imageName = params[0];
        String dirName = params[1];        
        String key = params[2];
        AppLog.debug("ロードタスク"+imageName+"ディレクトリ"+dirName+"キー"+key);
		// storage.load takes the key first, so the parameters are reordered here rather than
		// passed through in order.
		resultBitmap = editor.storage.load(key, imageName,dirName);

        return resultBitmap;
    }	

	protected void deliverResult(Bitmap result) {
        super.onPostExecute(result);
        callback.onBitmapLoaded(result);
    }	
	
	@Override
	protected Object doInBackground(Object[] params) {
		return loadImage(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap)result);
    }	
}
