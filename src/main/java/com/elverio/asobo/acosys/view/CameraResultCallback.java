package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elverio.asobo.acosys.text.ResultCallback;

/**
 * Camera result for the menu: 0 carries the accepted photo, -1 means the camera slid out.
 */
class CameraResultCallback implements ResultCallback {
	final MainMenuView menu;

	CameraResultCallback(MainMenuView mainMenuView) {
		menu = mainMenuView;
	}

	@Override
	public void onResult(int resultState, Object result) {
		// A state 0 without a bitmap is ignored.
		if (resultState == 0 && result != null) {
			// The camera resets and recycles its own bitmaps right after this call, so a copy
			// is handed on, and the camera is closed once the call has returned.
			Bitmap photo = ((Bitmap) result).copy(Bitmap.Config.ARGB_8888, true);
			new Handler().post(new CameraResultTask(menu, photo));
		} else if (resultState == -1) {
			// The camera has already gone, so the reference is dropped and showPhoto does not
			// detach it again.
			menu.camera = null;
		}
	}
}
