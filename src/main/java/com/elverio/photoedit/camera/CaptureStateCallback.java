/*
 * Advances the still-capture state machine kept in camera.captureState by feeding every partial
 * and completed capture result through handleResult. In state 1 it waits for autofocus to lock or
 * go inactive, then either captures at once or starts the precapture sequence. In state 2 it waits
 * for auto-exposure to converge or to need flash. State 3 means a capture is running, so results
 * are only logged, and any other value such as 0 is ignored.
 */
package com.elverio.photoedit.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import com.elverio.util.AppLog;

//	静止画キャプチャコールバック
class CaptureStateCallback extends CameraCaptureSession.CaptureCallback {	//	CaptureCallback
	
	final CameraController camera;
	
	CaptureStateCallback(CameraController c) {
		this.camera = c;
	}
	
	private void handleResult(CaptureResult result) {
		Integer state;
		Integer afState;
        switch (this.camera.captureState) {
            case 1:
                afState = result.get(CaptureResult.CONTROL_AF_STATE);
                Rect crop = result.get(CaptureResult.SCALER_CROP_REGION);
                AppLog.debug("イベントリスナ/フォーカス中" + this.camera.captureState + "state" + afState);
                // A null AF state counts as focus done, so results that lack the key never stall
                // the capture.
                if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                    state = result.get(CaptureResult.CONTROL_AE_STATE);
                    MeteringRectangle[] rgl = result.get(CaptureResult.CONTROL_AF_REGIONS);
                    AppLog.debug("フォーカス完了" + this.camera.captureState + "state" + state + String.valueOf((Object) rgl) + "crop" + state + String.valueOf(crop));
                    if (state == null || state == CaptureResult.CONTROL_AE_STATE_CONVERGED || state == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        AppLog.debug("自動露光機能なし");
                        // State becomes 3 before captureStillPicture so that results still
                        // arriving fall into case 3 and cannot start a second capture.
                        this.camera.captureState = 3;
                        this.camera.captureStillPicture();
                        break;
                    } else {
                        // This branch leaves captureState at 1, so unless runPrecaptureSequence
                        // changes it, each later result repeats these checks.
                        this.camera.runPrecaptureSequence();
                        AppLog.debug("自動露光機能あり");
                    }
                }
                break;
            case 2:
                state = result.get(CaptureResult.CONTROL_AE_STATE);
                // FLASH_REQUIRED is accepted along with CONVERGED, so a scene needing flash goes
                // on to capture instead of waiting.
                if (state == null || state == CaptureResult.CONTROL_AE_STATE_CONVERGED || state == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    this.camera.captureState = 3;
                    this.camera.captureStillPicture();
                }
                break;
            case 3:
            	AppLog.debug("静止画キャプチャ処理中");
            	break;
            default:
            	break;
        }
		
	}
	// キャプチャーされ、画像や、露出データなど含めたキャプチャーリクエストに関する詳細が含まれている
	@Override
	public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
		handleResult(result);
	}

	@Override
	public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
		// Partial results use the same handler, so a transition can fire on whichever result first
		// shows the needed AF or AE state.
		handleResult(partialResult);
	}
}
