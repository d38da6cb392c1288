/*
 * Handles the cancel button of the type-3 confirmation dialog by doing nothing, so it closes
 * without a callback.
 */
package com.elverio.util;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	final PushDialogFactory factory;
	
	DismissClickListener(PushDialogFactory factory) {
		this.factory = factory;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
