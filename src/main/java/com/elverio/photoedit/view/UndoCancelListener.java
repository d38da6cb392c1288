/*
 * Dialog callback that, for the positive button (-1), resets the source bitmap to the original and
 * lays the image out again; other choices do nothing.
 */
package com.elverio.photoedit.view;

class UndoCancelListener implements ChoiceCallback {
	final PhotoEditView owner;

	UndoCancelListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onChoice(int which) {
		switch (which) {
		case -1:
			this.owner.sourceBitmap = this.owner.originalBitmap;
			this.owner.updateBitmapSize();
			this.owner.applyImageLayout();
			break;
		}
	}
}
