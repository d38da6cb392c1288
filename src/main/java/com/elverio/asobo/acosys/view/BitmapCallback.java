package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

/**
 * Receives the bitmap of a tapped slide-menu cell, with the menu's scroll position and the cell
 * index.
 */
public interface BitmapCallback {
	/**
	 * scrollX is the menu's scroll position at the time of the tap.
	 */
	public void onBitmapReady(Bitmap bitmap, int scrollX, int index);
}
