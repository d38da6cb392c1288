/*
 * Task that passes the controller's current bitmap to its listener as event 1 and does nothing
 * else.
 */
package com.elverio.asobo.acosys.camera;

class ResultNotifier implements Runnable {

    final CameraController camera;

    ResultNotifier(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void run() {
        camera.notifyListener(1, camera.bitmap);
    }
}
