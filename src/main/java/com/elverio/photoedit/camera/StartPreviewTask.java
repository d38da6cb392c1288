/*
 * Runnable, scheduled by SessionStateCallback after configuration, that calls resumePreview on the
 * callback's controller.
 */
package com.elverio.photoedit.camera;

class StartPreviewTask implements Runnable {

	final SessionStateCallback callback;
	
	StartPreviewTask(SessionStateCallback cb) {
		this.callback = cb;
	}
	
	@Override
	public void run() {
		this.callback.camera.resumePreview();
	}
}
