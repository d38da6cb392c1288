/*
 * Callback that SketchView uses to report stroke changes with the current pen.
 */
package com.elverio.photoedit.view;

import android.graphics.PointF;

public interface OnTouchDrawListener {
	public void onPathChanged(SketchView view, int state, int col, float strokeWidth, PointF anchor);
}
