/*
 * Shows a finished preview bitmap in the photo view and hides the loading overlay once the image
 * is in place.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.view.View;

class PreviewBitmapCallback implements BitmapReadyCallback {
	final PhotoEditView editor;

	PreviewBitmapCallback(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void onBitmapReady(Bitmap result) {
		editor.photoView.setImageBitmap(null);
		editor.photoView.setImageBitmap(result);
		editor.loadingLayer.setVisibility(View.GONE);
	}
}
