/*
 * Handles the outcome of configuring a capture session. A failure posts CameraUnavailableTask to
 * the main handler. On success the session is stored in the controller, control modes are set on
 * the shared requestBuilder, and StartPreviewTask is scheduled to call resumePreview; an exception
 * during that setup posts ConfigureErrorTask instead.
 */
package com.elverio.photoedit.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.elverio.util.AppLog;

class SessionStateCallback extends CameraCaptureSession.StateCallback {

	final CameraController camera;
	SessionStateCallback(CameraController cc) {
		this.camera = cc;
	}
	
	@Override
	public void onConfigureFailed(CameraCaptureSession session) {
		this.camera.mainHandler.post(new CameraUnavailableTask(SessionStateCallback.this));
	}

    @Override
    public void onConfigured(CameraCaptureSession session) {
        if (this.camera.cameraDevice == null){
        	return;
        }
        
        this.camera.captureSession = session;
        try {
            // With keepAspect and a recorder only auto control mode is set; otherwise
            // continuous-picture autofocus is used, plus always-on flash exposure when recording
            // on a device with a flash.
            if (this.camera.keepAspect && this.camera.recorder != null) {
                this.camera.requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            } else {
            	this.camera.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                if (this.camera.recording && this.camera.hasFlash()) {
                	this.camera.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                }
            }
            // The no-argument Handler binds to the looper of the thread running this callback, so
            // that thread must have one.
            new Handler().postDelayed(new StartPreviewTask(SessionStateCallback.this), 100);
        } catch (Exception ex) {
            AppLog.error(ex.getMessage());
            this.camera.mainHandler.post(new ConfigureErrorTask(SessionStateCallback.this));
        }
    }
}
