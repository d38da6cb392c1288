/*
 * Posted 2000 ms after an in/out tap; clears inoutBusy so the button responds again.
 */
package com.elverio.photoedit.camera;

class ResetInoutRunnable implements Runnable{
	final ButtonClickListener owner;

	ResetInoutRunnable(ButtonClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.owner.inoutBusy = false;
	}
}
