/*
 * Dialog click listener that sends the user back to the media picker by calling the activity's
 * startPicker on any button.
 */
package com.elverio.asobo.browser;

import android.content.DialogInterface;

class CancelUploadListener implements DialogInterface.OnClickListener {
	
	final MediaUploadActivity activity;
	
	CancelUploadListener(MediaUploadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startPicker();
	}
}
