/*
 * Background task that encodes the captured bitmap with BitmapDecoder and stores the string under
 * "base64" in SecurePrefs. It also stores "circle" as "true" when the editor's useDrawCapture flag
 * is set and "nodata" otherwise. Back on the UI thread, it calls findContainer on the cover view
 * if one exists.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.Arrays;

import com.elverio.asobo.acosys.core.SecurePrefs;
import com.elverio.asobo.acosys.text.BitmapDecoder;

/**
 * Encodes the captured picture and stores it in secure prefs, then marks it saved on the cover view.
 */
class  UploadTask extends AsyncTask {
	final PhotoEditView editor;
	Bitmap bitmap;

	public UploadTask(PhotoEditView photoEditView, Bitmap bitmap) {
		editor = photoEditView;
		this.bitmap = bitmap;
	}

	/**
	 * All work here is local: the encoded string and flag are written to preferences and null is
	 * returned. The parameters are ignored.
	 */
	protected Void uploadBitmap(String... params) {
	    BitmapDecoder decoder = new BitmapDecoder(editor.context);
	    String ret = decoder.encode(bitmap);
	    SecurePrefs prefs = new SecurePrefs(editor.context);
	    prefs.putString("base64", ret);
	    prefs.putString("circle",editor.useDrawCapture==true ? "true" : "nodata");	    
		return null;
    }	

	protected void onUploadDone(Void result) {
        super.onPostExecute(result);
        
        // 保存完了を結果画面に知らせる
        if(editor.coverView!=null) {
        	// Skipped when no cover view is attached; the stored values stay in preferences either
        	// way.
        	editor.coverView.findContainer();
        }
    }	
	
	@Override
	protected Object doInBackground(Object[] params) {
		return uploadBitmap(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
    protected void onPostExecute(Object result) {
        onUploadDone((Void)result);
    }	
}
