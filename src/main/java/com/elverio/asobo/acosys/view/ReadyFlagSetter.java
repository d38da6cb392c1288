/*
 * Runnable that sets the editor's clearAllEnabled flag to true when it runs.
 */
package com.elverio.asobo.acosys.view;

class ReadyFlagSetter implements Runnable {
	final PhotoEditView editor;

	ReadyFlagSetter(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void run() {
		editor.clearAllEnabled = true;
	}
}
