/*
 * Receives the bitmap loaded for a tapped cell, draws it onto a new bitmap the size of the GPU
 * container and shows that in the owner's guide view, then marks the cell selected. With no
 * bitmap, an error toast is shown.
 */
package com.elverio.photoedit.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elverio.photoedit.loader.ResultListener;

class BitmapComposeCallback implements ResultListener {
	final TagBitmapItemListener parent;
	final View view;
	final int position;

	BitmapComposeCallback(TagBitmapItemListener parent, View view, int position) {
		this.parent = parent;
		this.view = view;
		this.position = position;
	}

	public void onResult(boolean failed, Bitmap bitmap) {
		if (bitmap != null) {
			// guideView is null if the panel was cancelled before the callback fired.
			if (this.parent.owner.guideView == null) {
				return;
			}
			Bitmap composed = Bitmap.createBitmap(this.parent.owner.gpuContainer.getWidth(), this.parent.owner.gpuContainer.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(composed);
			// Draws over the full height of the composed bitmap, from 0 to the canvas height.
			this.parent.owner.drawBitmapInRange(canvas, bitmap, 0, canvas.getHeight());
			this.parent.owner.guideView.setImageBitmap(composed);
			this.parent.owner.markSelected(this.view, this.position);
		} else {
			this.parent.owner.showErrorToast();
		}
	}
}
