package com.elverio.photoedit.view;

import android.view.View;

class SnapScrollClickListener implements View.OnClickListener {
	final PhotoEditView owner;

	SnapScrollClickListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		// Snaps first, then restarts polling so the settled offset is reported again.
		this.owner.toolLayer.snapToCell();
		this.owner.toolLayer.startTimer();
	}
}
