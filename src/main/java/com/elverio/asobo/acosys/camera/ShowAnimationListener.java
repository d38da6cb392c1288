/*
 * When the slide-in animation ends, posts ShowLayoutRunnable to the current thread's queue instead
 * of running it inline, so the camera is attached only after this animation callback has returned.
 */
package com.elverio.asobo.acosys.camera;

import android.os.Handler;
import android.view.animation.Animation;

class ShowAnimationListener implements Animation.AnimationListener {

    final CameraView owner;
    ShowAnimationListener(CameraView arg2) {
        owner = arg2;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Handler handler = new Handler();
        handler.postDelayed(new ShowLayoutRunnable(this), 0L);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

}
