/*
 * Tap listener for the legacy preview: only in state 1, set once preview runs, it stores the tap
 * point and moves to state 7.
 */
package com.elverio.asobo.acosys.camera;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.Build;

import com.elverio.asobo.acosys.view.TapListener;

class TapHandler implements TapListener {
	final LegacyCameraRecorder outer;

	TapHandler(LegacyCameraRecorder outer) {
		this.outer = outer;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onTap(float x, float y)
	{
		if (outer.state == 1)
		{
			outer.touchPoint = new PointF(x, y);
			outer.setState(7);
		}
	}
}
