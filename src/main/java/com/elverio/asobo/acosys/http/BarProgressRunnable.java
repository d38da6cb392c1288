/*
 * Runs on the handler's thread and sets the updater's bar to the fraction as a percent, truncated:
 * 0.427 gives 42.
 */
package com.elverio.asobo.acosys.http;

class BarProgressRunnable implements Runnable {
	final BarProgressUpdater owner;
	final float progress;

	BarProgressRunnable(BarProgressUpdater p1, float p2) {
		super();
		this.owner = p1;
		this.progress = p2;
	}

	@Override
	public void run() {
		this.owner.bar.setProgress((int) (this.progress * 100));
	}
}
