/*
 * Runs after the slide-up. It initialises the recorder on the view panel with the parent's width
 * minus twice horizontalMargin (for example 1080 − 0 = 1080) and the parent's height, then
 * registers sensors and starts the camera.
 */
package com.elverio.photoedit.camera;

import com.elverio.util.AppLog;

class CaptureStarter implements Runnable{
	final CaptureAnimListener owner;

	CaptureStarter(CaptureAnimListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// カメラ初期化
		int captureWidth = this.owner.owner.viewWidth - (this.owner.owner.horizontalMargin << 1);
		AppLog.debug("@@@@@カメラ：キャプチャ幅iCapW" + captureWidth);
		this.owner.owner.camera.init(this.owner.owner.viewPanel
				, captureWidth
				, this.owner.owner.viewHeight
				, this.owner.owner.cameraMode == 1);
		this.owner.owner.startSensors();
	}
}
