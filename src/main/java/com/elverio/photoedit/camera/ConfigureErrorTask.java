/*
 * Runnable posted when setting up a configured session throws; it reports code 9 and its message
 * to the controller.
 */
package com.elverio.photoedit.camera;

class ConfigureErrorTask implements Runnable {
    final SessionStateCallback callback;
    ConfigureErrorTask(SessionStateCallback cb) {
    	callback = cb;
    }
    @Override
	public void run() {
		callback.camera.notifyListener(9, "カメラセッションを開始できません。");
	}
}
