/*
 * Forwards a positive button press to the choice callback; which is
 * DialogInterface.BUTTON_POSITIVE, the -1 that UndoCancelListener checks.
 */
package com.elverio.photoedit.view;

import android.content.DialogInterface;

class PositiveButtonListener implements DialogInterface.OnClickListener {
	final BaseAlertDialog dialog;
	final ChoiceCallback callback;

	PositiveButtonListener(BaseAlertDialog dialog, ChoiceCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.callback.onChoice(which);
	}
}
