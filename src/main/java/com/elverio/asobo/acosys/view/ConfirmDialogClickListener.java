/*
 * Opens a confirmation dialog that asks whether to finish stamp editing. It holds the stamp's
 * container, name and position so that ConfirmOkListener can leave edit mode for that stamp when
 * OK is pressed. ConfirmCancelListener only closes the dialog.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser.R;

class ConfirmDialogClickListener implements View.OnClickListener {
	final PhotoEditView editor;
	final RelativeLayout container;
	final String stampName;
	final int stampX;
	final int stampY;

	/**
	 * Stamp data is captured once, here; the OK handler reads these fields later through its owner
	 * reference.
	 */
	ConfirmDialogClickListener(PhotoEditView photoEditView,
			RelativeLayout container,String title,int stampX,int stampY) {
	    editor = photoEditView;
	    this.container = container;
	    this.stampName = title;
	    this.stampX = stampX;
	    this.stampY = stampY;
	}

	@Override
	public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(editor.context);
        builder.setTitle(editor.getResources().getString(R .string.dlg_title_confirm));
        builder.setMessage(editor.getResources().getString(R .string.dlg_body_finish_stamp_edit));
        // Not cancelable, so Back or a tap outside cannot dismiss the dialog; the user has to pick
        // one of the two buttons.
        builder.setCancelable(false);
        
        // OKボタン 
        builder.setNegativeButton(editor.getResources().getString(R.string.dlg_btn_ok), 
                new ConfirmOkListener(this));
        
        // キャンセルボタン
        builder.setPositiveButton(editor.getResources().getString(R.string.dlg_btn_cancel), 
                new ConfirmCancelListener(this));
        // OK sits in the negative slot and Cancel in the positive slot, so their on-screen order
        // follows the platform's negative and positive button placement.
        builder.show();
	}
}
