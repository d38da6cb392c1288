/*
 * Forwards a tap on a dialog list to the choice callback, passing on the tapped item's zero-based
 * index as the dialog gives it.
 */
package com.elverio.photoedit.view;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {
	final BaseAlertDialog dialog;
	final ChoiceCallback callback;

	DialogItemClickListener(BaseAlertDialog dialog, ChoiceCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.callback.onChoice(which);
	}
}
