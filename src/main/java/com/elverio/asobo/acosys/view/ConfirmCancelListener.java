/*
 * Cancel-button handler for the finish-stamp-edit dialog that ConfirmDialogClickListener opens.
 * Its body is empty, so the dialog just closes and edit mode stays as it was.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnClickListener {
	final ConfirmDialogClickListener owner;
	
	ConfirmCancelListener(ConfirmDialogClickListener confirmDialogClickListener) {
		owner = confirmDialogClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
