/*
 * Dialog click listener whose onClick does nothing. The stored service reference is never read.
 */
package com.elverio.asobo.browser;

import android.content.DialogInterface;

class ServiceDismissListener implements DialogInterface.OnClickListener {
	
	final MediaUploadService service;
	
	ServiceDismissListener(MediaUploadService service) {
		this.service = service;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
