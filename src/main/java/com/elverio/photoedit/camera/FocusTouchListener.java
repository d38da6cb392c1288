/*
 * Stores a texture tap as camera.focusPoint only while camera.state is 1 and captureState is 0, so
 * taps made during a still-capture sequence are dropped.
 */
package com.elverio.photoedit.camera;

import android.graphics.PointF;

import com.elverio.asobo.acosys.view.TextureTapListener;
import com.elverio.util.AppLog;

class FocusTouchListener implements TextureTapListener {
	final CameraController camera;
	FocusTouchListener(CameraController cc) {
		this.camera = cc;
	}
	@Override
	public void onTap(float x, float y) {
		AppLog.debug("m_iState" + camera.state);
		if (this.camera.state == 1 && this.camera.captureState == 0) {
			camera.focusPoint = new PointF(x, y);
		}
	}
}
