/*
 * Runnable, posted by SessionStateCallback when configuration fails, that reports code 9 and its
 * message through the callback's controller.
 */
package com.elverio.photoedit.camera;

class CameraUnavailableTask implements Runnable {
	final SessionStateCallback callback;
	CameraUnavailableTask(SessionStateCallback cb) {
		this.callback = cb;
	}
	@Override
	public void run() {
		callback.camera.notifyListener(9, "カメラを使用できません。");
	}
}
