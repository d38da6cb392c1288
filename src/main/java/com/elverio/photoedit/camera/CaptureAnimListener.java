/*
 * Waits for attachTo's slide-up animation to end, then posts a CaptureStarter on the UI thread's
 * Handler with zero delay, so the camera starts on a later message rather than inside the
 * animation callback.
 */
package com.elverio.photoedit.camera;

import android.os.Handler;
import android.view.animation.Animation;

class CaptureAnimListener implements Animation.AnimationListener{
	final CameraLayout owner;

	CaptureAnimListener(CameraLayout owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Handler handler = new Handler();
		handler.postDelayed(new CaptureStarter(this), 0);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		return;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		return;
	}
}
