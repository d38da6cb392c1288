/*
 * Creates the preview capture session after the camera device opens.
 */
package com.elverio.photoedit.camera;

class PreviewStarter implements Runnable{
	
	final CameraStateCallback callback;
	
	PreviewStarter(CameraStateCallback cb){
		callback=cb;
	}
	
	@Override
    public void run(){
		callback.controller.createPreviewSession();
	}
}
