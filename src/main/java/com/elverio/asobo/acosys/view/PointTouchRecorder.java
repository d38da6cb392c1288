/*
 * Records each touch position as a PointF in the view's tag, but only while a stamp bitmap is
 * selected. Returning false lets the view's click handling still run.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class PointTouchRecorder implements View.OnTouchListener {
	final PhotoEditView editor;
	
	PointTouchRecorder(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(editor.stampBitmap!=null) {
			v.setTag(new PointF(event.getX(), event.getY()));
		}
		return false;
	}
}
