/*
 * Runnable posted on an HTTP 304 reply that hands the listener the code as the string "304".
 */
package com.elverio.photoedit.loader;

class NotModifiedTask implements Runnable {

	final int responseCode;
	final StampFetchTask task;

	NotModifiedTask(StampFetchTask t, int rc) {
		task = t;
		responseCode = rc;
	}

	@Override
	public void run() {
		task.listener.onResponse(String.valueOf(responseCode));

	}

}
