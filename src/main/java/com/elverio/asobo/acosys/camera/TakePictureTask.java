/*
 * Delayed follow-up to autofocus that captures only if the owner is still in state 2, moving it to
 * state 3 first.
 */
package com.elverio.asobo.acosys.camera;

class TakePictureTask implements Runnable {

    TakePictureTask(AutoFocusListener autoFocusListener) {
        owner = autoFocusListener;
    }

    @Override
    public void run() {
        if (owner.owner.state == 2) {
            owner.owner.setState(3);
            // AutoFocusListener stopped the preview, and takePicture needs a running one.
            owner.owner.camera.startPreview();
            owner.owner.camera.takePicture(owner.owner.shutterCallback, null, owner.owner.pictureCallback);
        }
    }

    final AutoFocusListener owner;

}
