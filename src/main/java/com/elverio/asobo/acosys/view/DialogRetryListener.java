/*
 * Dialog-button handler that calls the editor's clearAll on every click; it ignores the button
 * index.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;

class DialogRetryListener implements DialogInterface.OnClickListener {
	final PhotoEditView editor;

	DialogRetryListener(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.clearAll();    	
	}
}
