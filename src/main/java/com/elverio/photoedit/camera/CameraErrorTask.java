/*
 * Runnable that reports code 9 with its fixed session-start message to the controller's listener.
 */
package com.elverio.photoedit.camera;

class CameraErrorTask implements Runnable {
	final CameraController camera;
	CameraErrorTask(CameraController cc) {
		this.camera = cc;
	}
	@Override
	public void run() {
		camera.notifyListener(9, "カメラセッションを開始できません。");
	}
}
