/*
 * Forwards any click to the owner stamp layer's actionListener as mode 1, ignoring the clicked
 * view.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
	final StampDrugLayerView owner;

	ConfirmClickListener(StampDrugLayerView stampDrugLayerView) {
		owner = stampDrugLayerView;
	}

	@Override
	public void onClick(View view) {
		owner.actionListener.onModeChanged(1);
	}
}
