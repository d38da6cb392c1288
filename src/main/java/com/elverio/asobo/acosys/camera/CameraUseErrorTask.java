/*
 * Runnable that SessionStateCallback posts on mainHandler when session configuration fails; it
 * reports code 9 with a fixed message to the controller's listener.
 */
package com.elverio.asobo.acosys.camera;

/**
 * カメラ使用不可エラータスク
 *
 */
class CameraUseErrorTask implements Runnable {
    final SessionStateCallback callback;

    CameraUseErrorTask(SessionStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.controller.notifyListener(
                9,
                "カメラを使用できません。"
        );
    }
}
