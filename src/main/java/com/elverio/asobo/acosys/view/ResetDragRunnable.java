/*
 * Runnable that re-enables dragging on the owner stamp layer by setting dragEnabled.
 */
package com.elverio.asobo.acosys.view;

class ResetDragRunnable implements Runnable {
	final StampDrugLayerView owner;

	ResetDragRunnable(StampDrugLayerView stampDrugLayerView) {
		owner = stampDrugLayerView;
	}

	@Override
	public void run() {
		owner.dragEnabled = true;
	}
}
