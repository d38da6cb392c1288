/*
 * Ties the camera to the preview surface: creation opens the camera and attaches it to the holder,
 * a size change stops the preview and reconfigures, and destruction releases the camera and sets
 * state 0. The listener gets code 1 after a successful open, or code 9 with a message when opening
 * or attaching fails.
 */
package com.elverio.asobo.acosys.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.elverio.util.AppLog;

class SurfaceCallback implements SurfaceHolder.Callback {

    SurfaceCallback(LegacyCameraRecorder legacyCameraRecorder) {
        owner = legacyCameraRecorder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped when opening failed or the surface was already destroyed, since there is no
        // camera to reconfigure.
        if (owner.camera != null) {
            owner.camera.stopPreview();
            owner.configureCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (owner.camera == null) {
            try {
                // A negative cameraId falls back to Camera.open(), the first back-facing camera;
                // an open failure leaves camera null and reaches the code 9 branch below.
                if (0 <= owner.cameraId) {
                    owner.camera = Camera.open(owner.cameraId);
                }
                else {
                    owner.camera = Camera.open();
                }
            } catch (RuntimeException ex) {
                AppLog.errorWithThrowable("例外発生", ex);
            }
        }

        if (owner.camera != null) {
            owner.notifyListener(1, null);

            AppLog.debug("Surfaceコールバック" + owner.cameraOrientation);
            owner.camera.setDisplayOrientation(owner.cameraOrientation);
            try {
                // If attaching fails the camera stays open and is released only in
                // surfaceDestroyed.
                owner.camera.setPreviewDisplay(holder);
            } catch (Exception ex) {
                AppLog.errorWithThrowable("例外発生", ex);
                owner.notifyListener(9, "カメラを起動できません。");
            }
        } else {
            owner.notifyListener(9, "カメラは使用できません。");
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (owner.camera != null) {

            // The preview is stopped only in state 1, the state PreviewStarter sets after starting
            // it.
            if (owner.state == 1) {
                owner.camera.stopPreview();
            }

            owner.camera.release();
            owner.camera = null;
            owner.readyFlags = 0;
        }
        // State 0 is set even when no camera was open.
        owner.setState(0);
    }

    final LegacyCameraRecorder owner;

}
