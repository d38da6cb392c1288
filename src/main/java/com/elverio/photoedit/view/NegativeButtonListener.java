/*
 * Forwards a negative button press to the choice callback; which is the dialog's button code,
 * DialogInterface.BUTTON_NEGATIVE.
 */
package com.elverio.photoedit.view;

import android.content.DialogInterface;

class NegativeButtonListener implements DialogInterface.OnClickListener {
	final BaseAlertDialog dialog;
	final ChoiceCallback callback;

	NegativeButtonListener(BaseAlertDialog dialog, ChoiceCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.callback.onChoice(which);
	}
}
