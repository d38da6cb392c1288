/*
 * Cell handler that rotates the source bitmap by 90 degrees for cell 0 and flips it for cell 1.
 * Every tap then recomputes size and layout, even for other indexes.
 */
package com.elverio.photoedit.view;

import android.view.View;

class RotateFlipListener implements CellSelectListener {
	final PhotoEditView owner;

	RotateFlipListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onCellClick(int index, View view) {
		switch (index) {
		case 0:
			this.owner.sourceBitmap = this.owner.imageHelper.rotate(this.owner.sourceBitmap, 90);
			break;
		case 1:
			this.owner.sourceBitmap = this.owner.imageHelper.flip(this.owner.sourceBitmap);
			break;
		}
        this.owner.updateBitmapSize();
        this.owner.applyImageLayout();
	}
}
