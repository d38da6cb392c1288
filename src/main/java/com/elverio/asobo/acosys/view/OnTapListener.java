/*
 * Callback that receives the view's status, a state code and a bitmap.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

public interface OnTapListener {
	void onTap(int mode, int state, Bitmap result);
}
