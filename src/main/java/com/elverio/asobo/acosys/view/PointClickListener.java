/*
 * Places a stamp at the touch point recorded in the view's tag, in the view's own coordinates; if
 * no touch was recorded, it does nothing.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;
import android.view.View;

class PointClickListener implements View.OnClickListener {
	final PhotoEditView editor;

	PointClickListener(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void onClick(View v) {
		PointF pointf= (PointF) v.getTag(); 
		if(pointf!=null) {
		    int x = (int)pointf.x;
		    int y = (int)pointf.y;
		    editor.addStampAt(x,y);
		}
	}
}
