/*
 * Reports the OK press on the type-3 confirmation dialog by sending its type and R.string.ok, with
 * no URL, to PushDialogFactory's stored callback.
 */
package com.elverio.util;

import android.content.DialogInterface;

import com.elverio.asobo.browser.R;

class OkClickListener implements DialogInterface.OnClickListener {

	final PushDialogFactory factory;
	final int type;
	
	OkClickListener(PushDialogFactory factory, int type) {
		this.factory = factory;
		this.type = type;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PushDialogFactory.callback.onDialogResult(type, R.string.ok, null);
	}
}
