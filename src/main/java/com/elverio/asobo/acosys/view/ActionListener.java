/*
 * Mode-change callback; confirm and delete clicks report modes 1 and 2.
 */
package com.elverio.asobo.acosys.view;

public abstract interface ActionListener {

	public abstract void onModeChanged(int mode);
	
	}
