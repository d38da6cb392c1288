/*
 * Runnable that CameraStateCallback.onError posts on mainHandler; it reports code 9 with a message
 * whose bracketed suffix is the camera error code as text.
 */
package com.elverio.asobo.acosys.camera;

/**
 * エラー通知タスク
 *
 */
class ErrorNotifyTask implements Runnable {
    final CameraStateCallback callback;
    final String message;

    ErrorNotifyTask(CameraStateCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        this.callback.controller.notifyListener(
                9,
                "カメラを使用できません。(" + this.message + ")"
        );
    }
}
