/*
 * Click handler that closes an overlay panel and sets the guide view to null, which makes compose
 * callbacks that are still pending return early.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class ClearOverlayListener implements View.OnClickListener {
	final PhotoEditView owner;
	final RelativeLayout layout;

	ClearOverlayListener(PhotoEditView owner, RelativeLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	public void onClick(View v) {
		this.owner.gpuContainer.removeAllViews();
		this.owner.rootLayout.removeView(this.layout);
		this.owner.setMainScroll(this.owner.rootLayout);
		this.owner.guideView = null;
	}
}
