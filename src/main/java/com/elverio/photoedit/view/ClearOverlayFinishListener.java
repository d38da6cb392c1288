/*
 * Click handler that closes a GPU panel without grabbing its bitmap: it empties the GPU container,
 * removes the panel, restores the main scroll, releases the filters and drops the GPU image view.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class ClearOverlayFinishListener implements View.OnClickListener {

	final PhotoEditView owner;
	final RelativeLayout layout;

	ClearOverlayFinishListener(PhotoEditView owner, RelativeLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	public void onClick(View v) {
		this.owner.gpuContainer.removeAllViews();
		this.owner.rootLayout.removeView(this.layout);
		this.owner.setMainScroll(this.owner.rootLayout);
		this.owner.releaseFilters();
		this.owner.gpuImageView = null;
	}
}
