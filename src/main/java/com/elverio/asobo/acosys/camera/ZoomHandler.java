/*
 * Passes pinch events to the legacy recorder's handleZoom, dropping them while the front camera is
 * in use.
 */
package com.elverio.asobo.acosys.camera;

import com.elverio.asobo.acosys.view.ZoomListener;
import com.elverio.util.AppLog;

class ZoomHandler implements ZoomListener {
	final LegacyCameraRecorder outer;

	ZoomHandler(LegacyCameraRecorder outer) {
		this.outer = outer;
	}

	@Override
	public void onZoom(float zoomDistance, int forAction) {
		AppLog.debug("m_bfFrontCam" + outer.frontCamera);
		if (outer.frontCamera) {
			AppLog.debug("フロントカメラはズームNG");
			return;
		}
		else {
			outer.handleZoom(zoomDistance, forAction);
		}
	}
}
