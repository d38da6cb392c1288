/*
 * Sets the owning recorder's finished flag to true whenever it is run.
 */
package com.elverio.photoedit.camera;

class EnableFlagRunnable implements Runnable{

	final BaseRecorder owner;

	EnableFlagRunnable(BaseRecorder owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.finished = true;
	}

}
