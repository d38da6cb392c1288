/*
 * Opens the camera once the preview's surface texture exists and reapplies the preview transform
 * when its size changes.
 */
package com.elverio.photoedit.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

class CameraTextureListener implements TextureView.SurfaceTextureListener{

	final CameraController controller;
	
	CameraTextureListener(CameraController c){
		controller=c;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture,int width,int height) {	
		controller.zoomLevel|=2;
		
		// Bit 2 marks the surface ready; 3 means openCamera() has also set bit 1.
		if (controller.zoomLevel==3){
			controller.openCamera(width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		controller.configureTransform(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		// Returning true lets the TextureView release the texture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture){
	}
}
