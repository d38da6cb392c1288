/*
 * Delivers the fixed text "Connection Error !" to the upload task's callback when a handler runs
 * it.
 */
package com.elverio.asobo.acosys.activity;

class ErrorRunnable implements Runnable{
	final ImageUploadTask owner;
	ErrorRunnable(ImageUploadTask owner) {
		super();
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.listener.onResult("Connection Error !");
	}
}
