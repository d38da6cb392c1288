/*
 * Callback that receives the picker's chosen color, line width and color point when the overlay's
 * OK button is tapped.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;

public interface OnStampListener {
	void onStamp(int colorSelected,float lineWidth,PointF colorLocation);
}
