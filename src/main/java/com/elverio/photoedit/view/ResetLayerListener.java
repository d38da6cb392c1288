/*
 * Click handler that first closes the panel and restores the main scroll, then reloads the image
 * from the preview bitmap.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class ResetLayerListener implements View.OnClickListener {
	final PhotoEditView owner;
	final RelativeLayout layout;

	ResetLayerListener(PhotoEditView owner, RelativeLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	public void onClick(View v) {
		this.owner.rootLayout.removeView(this.layout);
		this.owner.setMainScroll(this.owner.rootLayout);
		this.owner.reloadFromPreview();
	}
}
