/*
 * Turns taps on the camera overlay's buttons into actions on the owning CameraView and its
 * CameraRecorder, choosing the action by the tapped view's id. It reads and writes the owner's
 * fields (captureMode, capturedBitmap, videoPath, switching) directly, so its behaviour depends on
 * the state CameraView and the controller's events have left behind.
 */
package com.elverio.asobo.acosys.camera;

import android.os.Handler;
import android.view.View;

import com.elverio.asobo.browser.R;

class ButtonClickListener implements View.OnClickListener {
    final CameraView owner;
    ButtonClickListener(CameraView arg2) {
        owner = arg2;
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        case R.id.shutter:
            // The shutter does nothing until the controller reports ready. In state 1 it starts a
            // capture only when captureMode is 1, and otherwise calls the owner's
            // onCaptureUnavailable hook. In state 6 the same button stops the running capture, so
            // one button both starts and stops.
            if (owner.cameraController.isReady()) {
                int state = owner.cameraController.getState(); 
                if (state == 1) {
                    if (owner.captureMode == 1) {
                        owner.cameraController.startCapture();
                    }
                    else {
                        owner.onCaptureUnavailable();
                    }
                } else if (state == 6) {
                    owner.cameraController.stopCapture();
                }
            }
            break;
        case R.id.ok_btn:
            if (owner.callback != null) {
                // Result code 0 carries the bitmap and code 1 carries the video path. The
                // controller is reset even when no callback is set.
                if (owner.captureMode != 1) {
                    owner.callback.onResult(0,
                            owner.capturedBitmap);
                } else {
                    owner.callback.onResult(1,
                            owner.videoPath);
                }
            }
            owner.cameraController.reset();
            break;
        case R.id.retry_btn:
            // The previous capture is recycled before the preview restarts, so its memory is freed
            // before a new image arrives.
            if (owner.capturedBitmap != null) {
                owner.capturedBitmap.recycle();
                owner.capturedBitmap = null;
            }
            owner.captureImage.setVisibility(View.GONE);
            owner.cameraController.beginPreview();
            break;
        case R.id.btn_change:
            // The switching flag ignores further taps for 2000 ms until ChangeDelayRunnable clears
            // it, so the controller is not suspended again while a switch is in progress.
            if (!owner.switching) {
                owner.switching = true;
                Handler handler = new Handler();
                handler.postDelayed(new ChangeDelayRunnable(this), 2000L);
                owner.cameraController.suspend();
            }
            break;
        case R.id.reverse_btn:
            owner.mirrorImage();
            break;
        case R.id.rote_btn:
            owner.rotateImage();
            break;
        case R.id.btn_size:
            owner.onSizeButtonClicked(v);
            break;
        }
        
    }
}
