/*
 * Long press switches the edit view into edit mode on its logo layer; returning true consumes the
 * press.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;

class CanvasLongClickListener implements View.OnLongClickListener{

	final PhotoEditView editView;

	CanvasLongClickListener(PhotoEditView editView) {
		this.editView = editView;
	}

	@Override
	public boolean onLongClick(View v) {
		editView.setEditMode(true, false, false, editView.logoLayer, null, 0, 0);
		return true;
	}
}
