/*
 * Dialog-button handler that switches the editor to edit mode 2 and refreshes the buttons inside
 * the view it was given; it ignores the button index.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;
import android.view.View;

class ModeSelectListener implements DialogInterface.OnClickListener {
	final PhotoEditView editor;
	final View view;

	ModeSelectListener(PhotoEditView photoEditView,View view) {
		editor = photoEditView;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.editMode = 2;
		editor.updateEditButtons(view, editor.editMode);		
	}
}
