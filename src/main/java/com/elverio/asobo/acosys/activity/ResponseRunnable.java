/*
 * Hands the server's response line to the upload task's callback when the posting handler runs it.
 */
package com.elverio.asobo.acosys.activity;

class ResponseRunnable implements Runnable{
	final ImageUploadTask owner;
	final String message;
	ResponseRunnable(ImageUploadTask owner, String response) {
		super();
		this.owner = owner;
		message = response;
	}
	@Override
	public void run() {
		owner.listener.onResult(message);
	}

}
