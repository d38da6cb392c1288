/*
 * When run, sends code 9 with the "(2)" capture error, sets the owner's state to 1 and marks it
 * finished.
 */
package com.elverio.photoedit.camera;

class CaptureFailedRetryRunnable implements Runnable {

    final CameraController owner;

    CaptureFailedRetryRunnable(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        owner.notifyListener(9, "画像をキャプチャできません。(2)");
        owner.setState(1);
        owner.finished = true;
    }
}
