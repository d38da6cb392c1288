package com.elverio.asobo.acosys.view;

import android.view.View;

/**
 * Passes a tap on a title bar button to the screen's onLeftClick or onRightClick.
 */
class TitleButtonListener implements View.OnClickListener {
	final TitleBarView owner;
	/**
	 * true sends taps to onLeftClick and false to onRightClick. Each button gets its own listener.
	 */
	final boolean left;

	TitleButtonListener(TitleBarView titleBarView, boolean left) {
		owner = titleBarView;
		this.left = left;
	}

	@Override
	public void onClick(View v) {
		if (left) {
			owner.onLeftClick();
		} else {
			owner.onRightClick();
		}
	}
}
