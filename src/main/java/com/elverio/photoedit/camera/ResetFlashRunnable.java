/*
 * Posted 2000 ms after a flash tap; sets flashReady back so flash and shutter taps work again.
 */
package com.elverio.photoedit.camera;

class ResetFlashRunnable implements Runnable{
	final ButtonClickListener owner;

	ResetFlashRunnable(ButtonClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.owner.flashReady = true;
	}
}
