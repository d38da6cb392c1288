package com.elverio.asobo.acosys.view;

import com.elverio.asobo.browser.R;

/**
 * Marks filters ready, passes the flag on to the slide menu and enables the filter buttons again.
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
		editor.setViewsEnabled(editor.findViewById(R.id.filter_ll_con), true);
	}
}
