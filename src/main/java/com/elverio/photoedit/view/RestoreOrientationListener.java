/*
 * Click handler that closes the panel and undoes rotations and flips by pointing the source bitmap
 * back at the preview bitmap. It then recomputes the bitmap size and the image layout.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class RestoreOrientationListener implements View.OnClickListener {
	final PhotoEditView owner;
	final RelativeLayout layout;

	RestoreOrientationListener(PhotoEditView owner, RelativeLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	public void onClick(View v) {
		this.owner.rootLayout.removeView(this.layout);
		this.owner.setMainScroll(this.owner.rootLayout);
		this.owner.sourceBitmap = this.owner.previewBitmap;
        this.owner.updateBitmapSize();
        this.owner.applyImageLayout();
	}
}
