/*
 * Forwards any click to the owner stamp layer's actionListener as mode 2, ignoring the clicked
 * view.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
	final StampDrugLayerView owner;

	DeleteClickListener(StampDrugLayerView stampDrugLayerView) {
		owner = stampDrugLayerView;
	}

	@Override
	public void onClick(View view) {
		owner.actionListener.onModeChanged(2);
	}
}
