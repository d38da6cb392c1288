/*
 * Task that reports a capture failure to the controller's listener as event 9, then sets state 1
 * and delayElapsed true.
 */
package com.elverio.asobo.acosys.camera;

class CaptureFailedHandler implements Runnable {

    final CameraController camera;

    CaptureFailedHandler(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void run() {
        camera.notifyListener(9, "画像をキャプチャできません。(2)");
        camera.setState(1);
        camera.delayElapsed = true;
    }
}
