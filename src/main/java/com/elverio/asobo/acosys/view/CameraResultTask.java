package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

/**
 * Posted by CameraResultCallback: closes the camera and shows the photo.
 */
class CameraResultTask implements Runnable {
	final MainMenuView menu;
	final Bitmap photo;

	CameraResultTask(MainMenuView mainMenuView, Bitmap photo) {
		menu = mainMenuView;
		this.photo = photo;
	}

	@Override
	public void run() {
		// showPhoto detaches the camera before it shows this copy.
		menu.showPhoto(photo);
	}
}
