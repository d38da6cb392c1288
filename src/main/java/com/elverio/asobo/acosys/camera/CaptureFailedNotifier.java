/*
 * Task that notifies the controller's listener of a capture failure with event 9, resets state to
 * 1 and sets delayElapsed.
 */
package com.elverio.asobo.acosys.camera;

class CaptureFailedNotifier implements Runnable {

    final CameraController camera;

    CaptureFailedNotifier(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void run() {
        camera.notifyListener(9, "画像をキャプチャできません。");
        camera.setState(1);
        camera.delayElapsed = true;
    }
}
