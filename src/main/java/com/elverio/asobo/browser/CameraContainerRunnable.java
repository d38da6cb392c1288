/*
 * Builds a camera layout inside the activity's camera container and attaches it, together with a
 * callback that will receive the camera events, whenever this runnable is run.
 */
package com.elverio.asobo.browser;

import android.widget.RelativeLayout;

import com.elverio.photoedit.camera.CameraLayout;

/**
 * カメラ起動処理
 */
class CameraContainerRunnable implements Runnable {

    final BrowserActivity activity;

    CameraContainerRunnable(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RelativeLayout cameraContainer = (RelativeLayout)
                activity.findViewById(R.id.camera_container);
        CameraLayout animator = new CameraLayout(activity.activity);
        // The container's current height is read at run time, so it is zero if the container has
        // not been laid out yet.
        animator.attachTo(cameraContainer, cameraContainer.getHeight(), 0,
                new CameraEventCallback(this, animator));
    }
}
