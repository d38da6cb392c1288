/*
 * Background task that produces the bitmap shown in the preview. Effect type 0 returns the
 * original photoBitmap unchanged. Any other type replaces the editor's previewBitmap with a
 * mutable ARGB_8888 copy of photoBitmap, applies the effect to it and returns it. The result goes
 * to the BitmapReadyCallback in onPostExecute, on the UI thread.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.Arrays;

import com.elverio.asobo.acosys.text.BitmapDecoder;

class EffectBitmapTask extends AsyncTask {
	final PhotoEditView editor;
	BitmapReadyCallback callback;
	int effectType=0;
	
	public EffectBitmapTask(PhotoEditView photoEditView, int mode,
			BitmapReadyCallback previewBitmapCallback) {
		editor = photoEditView;
		callback = previewBitmapCallback;
		effectType = mode;
	}

	protected Bitmap renderEffect(String... params) {
		Bitmap resultBitmap =null;
		if(effectType==0) {
			resultBitmap = editor.photoBitmap;
		} else {
			BitmapDecoder decoder = new BitmapDecoder();
			// The previous preview is recycled before it is replaced, which frees its pixels. From
			// then on it must not be drawn, because drawing a recycled bitmap throws.
			if(editor.previewBitmap!=null) {
				editor.previewBitmap.recycle();
				editor.previewBitmap = null;
			}
			editor.previewBitmap = editor.photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
			decoder.applyEffect(editor.previewBitmap,effectType);
			resultBitmap = editor.previewBitmap;
		}
        return resultBitmap;
    }

	protected void deliverResult(Bitmap result) {
        super.onPostExecute(result);
        callback.onBitmapReady(result);
    }	
	
	@Override
	protected Object doInBackground(Object[] params) {
		// The raw parameters are copied into a String array, so execute must receive only strings;
		// any other element makes the copy throw ArrayStoreException.
		return renderEffect(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap)result);
    }
}
