/*
 * When the slide-out animation ends, closes the camera, removes the overlay from its parent,
 * reports result code -1 with the current bitmap if a callback is set, and then releases
 * resources.
 */
package com.elverio.asobo.acosys.camera;

import android.view.animation.Animation;

import com.elverio.util.AppLog;

class HideAnimationListener implements
Animation.AnimationListener {

    final CameraView owner;
    HideAnimationListener(CameraView arg2) {
        owner = arg2;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.cameraController.close();
        //解放
        AppLog.debug("parent" + owner.parentView + owner);
        owner.parentView.removeView(owner);
        if (owner.callback != null) {
            owner.callback.onResult(-1, owner.capturedBitmap);
        }
        // release runs after the callback because it clears capturedBitmap, which the callback has
        // just received.
        owner.release();

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

}
