/*
 * Click handler that keeps the panel's result. It grabs the GPU-rendered bitmap before anything is
 * torn down, then closes the panel, releases the filters and drops the GPU image view.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class ResetOverlayFinishListener implements View.OnClickListener {
	final PhotoEditView owner;
	final RelativeLayout layout;

	ResetOverlayFinishListener(PhotoEditView owner, RelativeLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	public void onClick(View v) {
		this.owner.grabGpuBitmap();
		this.owner.rootLayout.removeView(this.layout);
		this.owner.setMainScroll(this.owner.rootLayout);
		this.owner.releaseFilters();
		this.owner.gpuImageView = null;
	}
}
