/*
 * Runnable that, when run, sends the fixed string "error" to the owner's listener.
 */
package com.elverio.photoedit.loader;

class ErrorReporter implements Runnable {

	final StampFetchTask owner;

	ErrorReporter(final StampFetchTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
			owner.listener.onResponse("error");
	}
}
