package com.elverio.photoedit.view;

/**
 * Posted by disableInteraction; turns user interaction back on.
 */
class ResumeTask implements Runnable {
	final PhotoEditView owner;

	ResumeTask(PhotoEditView owner) {
		this.owner = owner;
	}

	public void run() {
		// Only the flag is set; running it again while interaction is already on changes nothing.
		this.owner.interactive = true;
	}
}
