/*
 * Runnable that sets the editor's undoRedoReady flag to true when it runs.
 */
package com.elverio.asobo.acosys.view;

class DeferredEnableTask implements Runnable {
	final PhotoEditView editor;

	DeferredEnableTask(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void run() {
		editor.undoRedoReady = true;
	}
}
