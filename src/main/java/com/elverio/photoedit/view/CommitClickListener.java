/*
 * Click handler whose only action is asking the owner to load the image.
 */
package com.elverio.photoedit.view;

import android.view.View;

class CommitClickListener implements View.OnClickListener {
	final PhotoEditView owner;

	CommitClickListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		this.owner.loadImage();
	}
}
