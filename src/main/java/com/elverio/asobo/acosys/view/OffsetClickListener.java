/*
 * Places a stamp where the view was last touched. It converts the PointF recorded in the view's
 * tag from the view's own coordinates to its parent's by adding the view's left and top.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;
import android.view.View;

import com.elverio.util.AppLog;

class OffsetClickListener implements View.OnClickListener {
	final PhotoEditView editor;

	OffsetClickListener(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void onClick(View v) {
		PointF pointf= (PointF) v.getTag(); 
		if(pointf!=null) {
		    int x = (int)pointf.x;
		    int y = (int)pointf.y;
		    // Example: a touch at (10, 20) on a view at left 100, top 50 gives (110, 70).
		    int newx = v.getLeft() + x;
		    int newy = v.getTop() + y;
		    AppLog.debug("タップ"+x+"x"+y+"y"+v.getLeft()+"x"+v.getTop()+"y"+newx+"newx"+newy+"newy");		    
		    editor.addStampAt(newx,newy);
		}
	}
}
