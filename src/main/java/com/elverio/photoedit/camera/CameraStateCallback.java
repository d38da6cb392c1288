/*
 * Receives camera2 device state changes for CameraController on its background handler. Each
 * callback returns the cameraLock permit taken by openCamera(int,int); onOpened stores the device
 * and schedules preview session creation, while onDisconnected and onError close the device and
 * clear the reference.
 */
package com.elverio.photoedit.camera;

import android.hardware.camera2.CameraDevice;
import android.os.Handler;

class CameraStateCallback extends CameraDevice.StateCallback{

	final CameraController controller;
	
	CameraStateCallback(CameraController c){
		controller=c;
	}
	
	@Override
    public void onOpened(CameraDevice device) {
		controller.opening=false;
        controller.cameraLock.release();
        controller.cameraDevice = device;
        
        // The no-argument Handler binds to this callback's background looper, so
        // createPreviewSession runs there 200 ms later.
        new Handler().postDelayed(new PreviewStarter(this),200);
    }
    
    @Override
    public void onDisconnected(CameraDevice device) {
    	controller.cameraLock.release();
        device.close();
        controller.cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice device, int error){
    	controller.cameraLock.release();
        device.close();
        controller.cameraDevice = null;
        
       // onOpened and closeCamera2 clear opening, so errors after a successful open or during
       // teardown are not shown.
       if (controller.opening){
	        String errorMsg = String.valueOf(error);
	        controller.mainHandler.post(new CameraErrorNotifier(this,errorMsg));
        }
    }
}
