/*
 * Records every touch on a stamp view as a PointF in its tag; unlike PointTouchRecorder, it has no
 * condition. Returning false lets the click listener still run and read that point.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.elverio.util.AppLog;

class TouchPointRecorder implements View.OnTouchListener {
	final PhotoEditView editor;
	
	TouchPointRecorder(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AppLog.debug("スタンプタップ"+event.getX()+"x"+event.getY());
		v.setTag(new PointF(event.getX(), event.getY()));
		return false;
	}
}
