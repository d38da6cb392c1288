/*
 * Dialog click listener whose onClick does nothing. The stored activity reference is never read.
 */
package com.elverio.asobo.browser;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	
	final MediaUploadActivity activity;
	
	DismissListener(MediaUploadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
