/*
 * Forwards pinch gestures to applyZoom only when setUpCameraOutputs has set state 1 and no
 * still-capture step is running.
 */
package com.elverio.photoedit.camera;

import com.elverio.asobo.acosys.view.TextureZoomListener;

class CameraZoomListener implements TextureZoomListener{

	final CameraController controller;
	
	CameraZoomListener(CameraController c){
		controller=c;
	}
	
	@Override
	public void onZoom(float fingerSpacing, int state){
		if (controller.state== 1&&controller.captureState==0){
			controller.applyZoom(fingerSpacing,state);
		}
	}
}
