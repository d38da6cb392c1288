package com.elverio.asobo.acosys.view;

/**
 * Marks filters ready and passes the flag on to the slide menu.
 */
class FilterReadyTask implements Runnable {
	final PhotoEditView editor;

	FilterReadyTask(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void run() {
		editor.filterReady = true;
		editor.getSlideMenu().setFilterReady(editor.filterReady);
	}
}
