/*
 * Runs when slideOut's animation ends. It resets the recorder, removes the panel from its parent,
 * reports the current photo to resultCallback with code -1, and then releases the panel's
 * resources. The photo is reported before releaseResources clears it.
 */
package com.elverio.photoedit.camera;

import android.view.animation.Animation;

import com.elverio.util.AppLog;

class HideAnimListener implements Animation.AnimationListener{

	final CameraLayout owner;

	HideAnimListener(CameraLayout owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		//ビューから削除
		this.owner.camera.reset();
		AppLog.debug("parent" + this.owner.parentView + this.owner);
		this.owner.parentView.removeView(this.owner);
		if(this.owner.resultCallback != null){
			this.owner.resultCallback.onResult(-1, this.owner.photo);
		}

		this.owner.releaseResources();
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
