/*
 * Wraps each progress fraction in a BarProgressRunnable and posts it to the given handler, so the
 * ProgressBar is only touched on that handler's thread.
 */
package com.elverio.asobo.acosys.http;

import android.os.Handler;
import android.widget.ProgressBar;

class BarProgressUpdater implements ProgressListener {
	final RequestLoader owner;
	final Handler handler;
	final ProgressBar bar;

	BarProgressUpdater(RequestLoader p1, Handler p2, ProgressBar p3) {
		super();
		this.owner = p1;
		this.handler = p2;
		this.bar = p3;
	}

	@Override
	public void onProgress(float p1) {
		this.handler.post(new BarProgressRunnable(this, p1));
	}
}
