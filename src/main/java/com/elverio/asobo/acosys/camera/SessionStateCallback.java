/*
 * Handles the result of creating the capture session. On success it stores the session on the
 * controller and sets control modes on the shared previewRequestBuilder. After 100 ms it runs
 * StartRepeatingTask, which calls startPreview2. Configuration failure and exceptions during this
 * setup are both reported through tasks posted on mainHandler with code 9.
 */
package com.elverio.asobo.acosys.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.elverio.util.AppLog;

/**
 * カメラのセッション状態をコントロールするストラテジー
 *
 */
class SessionStateCallback extends CameraCaptureSession.StateCallback {
    /**
     * 呼び出し元のコントローラー
     */
    final CameraController controller;

    SessionStateCallback(CameraController controller) {
        super();
        this.controller = controller;
    }

    /**
     * セッション失敗時に実行されるリスナ
     *
     * @param cameraCaptureSession
     */
    @Override
    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        this.controller.mainHandler.post(new CameraUseErrorTask(this));
    }

    /**
     * セッション成功時に実行されるリスナ
     *
     * @param cameraCaptureSession
     */
    @Override
    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        // カメラデバイスがない場合は処理を抜ける。
        if (this.controller.cameraDevice == null) {
            // The device may already have been cleared by CameraStateCallback when configuration
            // finishes, so the session is neither stored nor used.
            return;
        }

        // セッションを保持する。
        this.controller.captureSession = cameraCaptureSession;
        try {
            // With recording mode on and a recorder present, only automatic control mode is set;
            // otherwise continuous-picture autofocus and auto-flash exposure are set for stills.
            if (this.controller.recordMode && this.controller.recorder != null) {
                // 動画エンコーダ

                this.controller.previewRequestBuilder.set(
                        CaptureRequest.CONTROL_MODE,
                        CaptureRequest.CONTROL_MODE_AUTO
                );

            } else {
                // 静止画エンコード

                // オートフォーカスを設定
                this.controller.previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                );

                // 自動露光を設定
                this.controller.previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                );
            }

            // new Handler() binds to the looper of the thread this callback runs on, so
            // startPreview2 runs there 100 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new StartRepeatingTask(this), 100);

        } catch (Exception e) {
            AppLog.error(e.getMessage());
            this.controller.mainHandler.post(new SessionStartErrorTask(this));
        }

    }
}
