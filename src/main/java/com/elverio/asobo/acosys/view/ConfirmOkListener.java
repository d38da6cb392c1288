/*
 * OK handler for the finish-stamp-edit dialog. It calls setEditMode with flags (false, false,
 * true) and the stamp data its owner captured.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;

class ConfirmOkListener implements DialogInterface.OnClickListener {
	final ConfirmDialogClickListener owner;
	
	ConfirmOkListener(ConfirmDialogClickListener confirmDialogClickListener) {
		owner = confirmDialogClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.editor.setEditMode(false,false,true,owner.container, 
				owner.stampName,owner.stampX,owner.stampY);
	}
}
