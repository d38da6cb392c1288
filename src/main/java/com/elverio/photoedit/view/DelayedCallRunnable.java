/*
 * Deferred task that passes the stored cell index, with its listener's layout and menu callback,
 * to the owner's main-menu handler.
 */
package com.elverio.photoedit.view;

class DelayedCallRunnable implements Runnable {

	final ScrollPositionListener parent;
	final int index;

	DelayedCallRunnable(ScrollPositionListener parent, int index) {
		this.parent = parent;
		this.index = index;
	}

	public void run() {
		parent.owner.onMainMenuSelected(this.index, this.parent.layout, this.parent.callback);
	}
}
