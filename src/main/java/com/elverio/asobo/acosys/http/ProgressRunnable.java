/*
 * Runs on the handler's thread and sets the bar to the fraction as a truncated percent: 0.5 gives
 * 50.
 */
package com.elverio.asobo.acosys.http;

class ProgressRunnable implements Runnable {
	final ProgressUpdater owner;
	final float progress;

	ProgressRunnable(ProgressUpdater p1, float p2) {
		super();
		this.owner = p1;
		this.progress = p2;
	}

	@Override
	public void run() {
		this.owner.bar.setProgress((int) (this.progress * 100));
	}
}
