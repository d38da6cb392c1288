/*
 * Swaps the undo button to its pressed image when the finger goes down and back to the normal
 * image when it lifts. Returning false lets the button's own click handling still run.
 */
package com.elverio.asobo.acosys.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elverio.asobo.browser.R;

class UndoButtonTouchListener implements View.OnTouchListener {
	final PhotoEditView editor;

	UndoButtonTouchListener(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			((ImageView)v).setImageResource(R.drawable.edit_btn_undo2);		
		} else if(event.getAction()==MotionEvent.ACTION_UP) {
			((ImageView)v).setImageResource(R.drawable.edit_btn_undo);
		}
		return false;
	}
}
