/*
 * When run, re-initializes the edit view's layers through initLayers.
 */
package com.elverio.asobo.acosys.view;

class ScrollResetRunnable implements Runnable{

	final PhotoEditView editView;

	ScrollResetRunnable(PhotoEditView editView) {
		this.editView = editView;
	}

	@Override
	public void run() {
		this.editView.initLayers();
	}

}
