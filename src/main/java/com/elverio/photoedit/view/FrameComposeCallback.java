/*
 * Runs after a frame tag is loaded. When the owner has frame parts for the tag, it fetches the
 * top, bottom and side pieces, draws them onto a new bitmap the size of the GPU container, shows
 * that in the guide view and marks the tapped cell selected; otherwise it shows an error toast.
 */
package com.elverio.photoedit.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elverio.photoedit.loader.ResultListener;

class FrameComposeCallback implements ResultListener {
	final TagLoadItemListener parent;
	final String tag;
	final View view;
	final int position;

	FrameComposeCallback(TagLoadItemListener parent, String tag, View view, int position) {
		this.parent = parent;
		this.tag = tag;
		this.view = view;
		this.position = position;
	}

	public void onResult(boolean failed, Bitmap bitmap) {
		// The loader's failed flag and bitmap are not consulted: the result depends only on
		// whether frame parts exist for the tag.
		if(this.parent.owner.hasFrameParts(this.tag)){
			// guideView is null if the panel was cancelled before the callback fired.
			if (this.parent.owner.guideView == null) {
				return;
			}
			Bitmap topBitmap = this.parent.owner.frameChecker.getFramePart("frame_", this.tag, "top");
			Bitmap bottomBitmap = this.parent.owner.frameChecker.getFramePart("frame_", this.tag, "bottom");
			Bitmap sideBitmap = this.parent.owner.frameChecker.getFramePart("frame_", this.tag, "side");
			Bitmap composed = Bitmap.createBitmap(this.parent.owner.gpuContainer.getWidth(), this.parent.owner.gpuContainer.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(composed);
			this.parent.owner.drawFrameBitmaps(canvas, topBitmap, bottomBitmap, sideBitmap);
			this.parent.owner.guideView.setImageBitmap(composed);
			this.parent.owner.markSelected(this.view, this.position);
		} else {
			this.parent.owner.showErrorToast();
		}
	}
}
