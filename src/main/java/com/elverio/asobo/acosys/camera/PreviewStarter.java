/*
 * Runnable that starts the owner's camera preview, then sets the owner's state to 1.
 */
package com.elverio.asobo.acosys.camera;

class PreviewStarter implements Runnable {

    PreviewStarter(LegacyCameraRecorder legacyCameraRecorder) {
        owner = legacyCameraRecorder;
    }

    @Override
    public void run() {
        owner.camera.startPreview();
        owner.setState(1);
    }

    final LegacyCameraRecorder owner;

}
