package com.elverio.asobo.acosys.view;

import android.view.View;

class RotateClickListener implements View.OnClickListener {
	final StampDrugLayerView owner;

	RotateClickListener(StampDrugLayerView stampDrugLayerView) {
		owner = stampDrugLayerView;
	}

	@Override
	public void onClick(View view) {
		// Every click is forwarded to owner.rotateStamp(); the clicked view is ignored.
		owner.rotateStamp();
	}
}
