/*
 * Wraps each progress fraction in a ProgressRunnable and posts it to the handler, so the
 * ProgressBar is only updated on that handler's thread.
 */
package com.elverio.asobo.acosys.http;

import android.os.Handler;
import android.widget.ProgressBar;

class ProgressUpdater implements ProgressListener {
	final RequestLoader owner;
	final Handler handler;
	final ProgressBar bar;

	ProgressUpdater(RequestLoader p1, Handler p2, ProgressBar p3) {
		super();
		this.owner = p1;
		this.handler = p2;
		this.bar = p3;
	}

	@Override
	public void onProgress(float p1) {
		this.handler.post(new ProgressRunnable(this, p1));
	}
}
