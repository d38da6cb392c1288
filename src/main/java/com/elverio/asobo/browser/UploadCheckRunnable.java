/*
 * Runnable that shows the upload confirmation dialog only when the activity's checkNetwork returns
 * true.
 */
package com.elverio.asobo.browser;

class UploadCheckRunnable implements Runnable {
	
	final MediaUploadActivity activity;
	
	UploadCheckRunnable(MediaUploadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if(activity.checkNetwork()){
			activity.showConfirmDialog();
		}
	}
	
}
