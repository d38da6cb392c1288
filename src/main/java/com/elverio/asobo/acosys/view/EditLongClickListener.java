/*
 * Long-press handler that puts the editor into stamp edit mode for one stamp, using the container,
 * name and position captured when the listener was built.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;
import android.widget.RelativeLayout;

class EditLongClickListener implements View.OnLongClickListener {
	final PhotoEditView editor;
	final RelativeLayout container;
	final String stampName;
	final int stampX;
	final int stampY;
	
	EditLongClickListener(PhotoEditView photoEditView,
			RelativeLayout container,String title,int stampX,int stampY) {
		editor = photoEditView;
		this.container = container;
		this.stampName = title;
		this.stampX = stampX;
		this.stampY = stampY;
	}

	@Override
	public boolean onLongClick(View v) {
		editor.setEditMode(true, false,false,container,stampName,stampX,stampY);
	    // Returning true consumes the long press, so no ordinary click is delivered after it.
	    return true;
	}
}
