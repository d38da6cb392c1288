/*
 * Task that passes a focus-error message to the controller's listener as event 9 and changes no
 * state.
 */
package com.elverio.asobo.acosys.camera;

class FocusErrorNotifier implements Runnable {

    final CameraController camera;

    FocusErrorNotifier(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void run() {
        camera.notifyListener(9, "フォーカス処理でエラーが発生しました。");
    }
}
