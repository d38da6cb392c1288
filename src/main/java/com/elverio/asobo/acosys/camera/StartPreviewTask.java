/*
 * Runnable that CameraStateCallback.onOpened schedules 200 ms after the camera opens; it asks the
 * controller to create the preview session.
 */
package com.elverio.asobo.acosys.camera;

/**
 * プレビュー開始タスク
 *
 */
class StartPreviewTask implements Runnable {
    final CameraStateCallback callback;

    StartPreviewTask(CameraStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // カメラのプレビューセッションを開始する
        this.callback.controller.createPreviewSession();
    }
}
