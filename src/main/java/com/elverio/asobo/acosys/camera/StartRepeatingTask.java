/*
 * Runnable that SessionStateCallback.onConfigured schedules 100 ms after storing the session; it
 * calls the controller's startPreview2.
 */
package com.elverio.asobo.acosys.camera;

/**
 * セッション開始リピートタスク
 *
 */
class StartRepeatingTask implements Runnable {
    final SessionStateCallback callback;

    StartRepeatingTask(SessionStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.controller.startPreview2();
    }
}
