package com.elverio.asobo.acosys.view;

/**
 * Lets the slide menu take pager taps again once posted.
 */
class EnableSlideRunnable implements Runnable {
	final HorizontalSlideMenu menu;

	EnableSlideRunnable(HorizontalSlideMenu horizontalSlideMenu) {
		menu = horizontalSlideMenu;
	}

	@Override
	public void run() {
		// Runs from the message queue, so taps stay off until the queue reaches this.
		menu.slideReady = true;
	}
}
