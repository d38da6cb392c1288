/*
 * Handles the cancel button of PushDialogFactory's type-2 dialog by doing nothing, so the dialog
 * closes without a callback.
 */
package com.elverio.util;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final PushDialogFactory factory;
	
	CancelClickListener(PushDialogFactory factory) {
		this.factory = factory;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
