/*
 * Shutter callback given to takePicture; onShutter takes no action when the shutter fires.
 */
package com.elverio.asobo.acosys.camera;

import android.hardware.Camera;

class ShutterListener implements Camera.ShutterCallback {

    ShutterListener(LegacyCameraRecorder legacyCameraRecorder) {
        owner = legacyCameraRecorder;
    }

    @Override
    public void onShutter() {
    }

    final LegacyCameraRecorder owner;

}
