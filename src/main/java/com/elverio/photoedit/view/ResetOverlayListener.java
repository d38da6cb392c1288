/*
 * Click handler that cancels an overlay panel by reloading from the preview. It then removes the
 * panel, restores the main scroll and nulls the guide view.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

class ResetOverlayListener implements View.OnClickListener {
	final PhotoEditView owner;

	final RelativeLayout layout;

	ResetOverlayListener(PhotoEditView owner, RelativeLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	public void onClick(View v) {
		this.owner.reloadFromPreview();
		this.owner.rootLayout.removeView(this.layout);
		this.owner.setMainScroll(this.owner.rootLayout);
		this.owner.guideView = null;
	}
}
