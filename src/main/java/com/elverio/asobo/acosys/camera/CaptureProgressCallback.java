/*
 * Drives the still-capture steps from camera capture results, sending both progressed and
 * completed results into one handler that switches on controller.captureState. In state 1 it waits
 * for autofocus to settle. It then shoots at once when auto-exposure is ready or unreported, or
 * starts a precapture sequence otherwise. In state 2 it waits for exposure to become usable and
 * then shoots; state 3 only logs. Any other value, including 0, is ignored, so results arriving
 * outside a capture do nothing.
 */
package com.elverio.asobo.acosys.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.elverio.util.AppLog;

/**
 * 静止画キャプチャのプログレスイベントストラテジー<br>
 * カメラからキャプチャ進行状況のレスポンスが返った時に実行される。
 *
 */
class CaptureProgressCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * 親クラスのインスタンス
     */
    final CameraController controller;

    CaptureProgressCallback(CameraController controller) {
        super();
        this.controller = controller;
    }

    /**
     * 静止画キャプチャ進行結果の処理
     *
     * @param result
     */
    private void handleCaptureResult(CaptureResult result) {

        // 1:フォーカス待ち 2:自動露光待ち 3:静止画キャプチャ中
        switch (this.controller.captureState) {
            case 1: {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                AppLog.debug("イベントリスナ/フォーカス中" + this.controller.captureState + "state" + afState);
                // A null AF state (autofocus not reported) or any locked or inactive state counts
                // as focus finished; scanning states fall through and the next result is checked
                // again.
                if (afState == null
                        || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    AppLog.debug("フォーカス完了" + this.controller.captureState
                            + "state" + aeState
                            + result.get(CaptureResult.CONTROL_AF_REGIONS)
                            + "crop" + aeState
                            + result.get(CaptureResult.SCALER_CROP_REGION));
                    // Exposure counts as ready when it is unreported, converged or inactive; any
                    // other AE state leads to a precapture metering request instead of a shot.
                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                            || aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        AppLog.debug("自動露光機能なし");
                        // captureState becomes 3 before takePicture, so results that keep arriving
                        // during the capture land in the logging case instead of firing a second
                        // shot.
                        this.controller.captureState = 3;
                        this.controller.takePicture();
                    } else {
                        this.controller.runPrecaptureSequence();
                        AppLog.debug("自動露光機能あり");
                    }
                }
                break;
            }
            case 2: {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Here FLASH_REQUIRED also counts as ready while INACTIVE does not, the reverse of
                // the extra state accepted in state 1.
                if (aeState == null
                        || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                        || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    this.controller.captureState = 3;
                    this.controller.takePicture();
                }
                break;
            }
            case 3: {
                AppLog.debug("静止画キャプチャ処理中");
                break;
            }
        }
    }

    /**
     * キャプチャリクエスト完了時のイベント処理メソッド（CaptureCallbackプロパティのListener）
     *
     * @param session
     * @param request
     * @param partialResult
     */
    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult partialResult) {
        // Completed and partial results share one handler, so whichever arrives first with a
        // qualifying state moves the capture forward.
        this.handleCaptureResult(partialResult);
    }

    /**
     * キャプチャリクエスト実施中のイベント処理メソッド（CaptureCallbackプロパティのListener）
     *
     * @param session
     * @param request
     * @param partialResult
     */
    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        this.handleCaptureResult(partialResult);
    }
}
