/*
 * Attaches the camera preview inside the owner's view panel at the parent's width minus padding on
 * both sides and the parent's full height, in video mode when captureMode is 1, then starts the
 * sensors and the preview. With viewWidth 1080 and padding 0, the width is 1080.
 */
package com.elverio.asobo.acosys.camera;

class ShowLayoutRunnable implements Runnable {

    final ShowAnimationListener listener;
    ShowLayoutRunnable(ShowAnimationListener arg2) {
        listener = arg2;
    }

    @Override
    public void run() {
        int width = listener.owner.viewWidth - (listener.owner.padding << 1);
        int height = listener.owner.viewHeight;
        listener.owner.cameraController.attach(listener.owner.viewPanel, width
                , height, listener.owner.captureMode == 1);
        listener.owner.startSensors();
    }
    
}
