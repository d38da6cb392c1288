/*
 * Task that reports a failure to start the camera session to the controller's listener as event 9.
 */
package com.elverio.asobo.acosys.camera;

class StartSessionErrorTask implements Runnable {

    final CameraController camera;

    StartSessionErrorTask(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void run() {
        camera.notifyListener(9, "カメラセッションを開始できません。");
    }
}
