/*
 * Runnable that EditModeClickListener posts; it calls showConfirmation on the editor once the 100
 * ms delay has passed.
 */
package com.elverio.asobo.acosys.view;

class DelayedRedrawTask implements Runnable {
	final EditModeClickListener owner;
	
	DelayedRedrawTask(EditModeClickListener editModeClickListener) {
		owner = editModeClickListener;
	}

	@Override
	public void run() {
		owner.editor.showConfirmation();
	}
}
