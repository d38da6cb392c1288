package com.elverio.asobo.acosys.camera;

import android.hardware.camera2.CameraDevice;
import android.os.Handler;

/**
 * 自アプリで使用するカメラの状態遷移をコントロールするストラテジー
 */
class CameraStateCallback extends CameraDevice.StateCallback {
    /**
     * 呼び出し元のコントローラー
     */
    final CameraController controller;

    CameraStateCallback(CameraController controller) {
        this.controller = controller;
    }

    /**
     * カメラが切断された時の操作実行
     *
     * @param cameraDevice
     */
    @Override
    public void onDisconnected(CameraDevice cameraDevice) {
        // Releases the lock first so a thread waiting to open or close the camera is not left
        // blocked once the device goes away.
        controller.cameraLock.release();
        cameraDevice.close();
        controller.cameraDevice = null;
    }

    /**
     * カメラがエラーを起こした時の操作実行
     *
     * @param cameraDevice
     * @param error
     */
    @Override
    public void onError(CameraDevice cameraDevice, int error) {
        // Same teardown as a disconnect; the error code is only reported afterwards, and only
        // while opening is set.
        controller.cameraLock.release();
        cameraDevice.close();
        controller.cameraDevice = null;
        if (controller.opening) {
            String message = String.valueOf(error);
            // Posted to the main handler so the listener is notified on that thread rather than
            // the camera callback thread.
            controller.mainHandler.post(new ErrorNotifyTask(this, message));
        }
    }

    /**
     * カメラが開かれた時の操作実行
     *
     * @param cameraDevice
     */
    @Override
    public void onOpened(CameraDevice cameraDevice) {
        // カメラが開いたのでフラグを戻す。
        controller.opening = false;
        // Releases the open lock before storing the device; createPreviewSession runs later from
        // the posted task.
        controller.cameraLock.release();
        controller.cameraDevice = cameraDevice;

        // 遅延し、プレビュー開始
        Handler handler = new Handler();
        // Starts the preview session 200 ms after opening instead of inside this callback.
        handler.postDelayed(new StartPreviewTask(this), 200);
    }

}
