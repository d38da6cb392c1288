/*
 * Hands the owner's current bitmap to the listener under code 1, without changing state.
 */
package com.elverio.photoedit.camera;

class ShowBitmapRunnable implements Runnable {

    final CameraController owner;

    ShowBitmapRunnable(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyListener(1, owner.bitmap);
    }
}
