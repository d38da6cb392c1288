/*
 * When a color is stamped, this forces line mode 1 and redraws the top bar buttons to match. It
 * then stores the new color, thickness and pick point as the line style.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;
import android.widget.LinearLayout;

import com.elverio.asobo.browser.R;

class ColorChangeListener implements OnStampListener {

	final PhotoEditView editView;

	ColorChangeListener(PhotoEditView editView) {
		this.editView = editView;
	}

	@Override
	public void onStamp(int color, float thickness, PointF point) {
		editView.editMode = 1;
		LinearLayout topBar = (LinearLayout) editView.findViewById(R.id.edits);
		editView.updateEditButtons(topBar, editView.editMode);
		editView.saveLineStyle(color, thickness, point);
	}

}
