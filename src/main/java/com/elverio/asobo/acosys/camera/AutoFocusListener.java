/*
 * Handles the autofocus result: the preview is stopped whether or not focus succeeded, and a
 * picture task is queued unless the owner's state is 5.
 */
package com.elverio.asobo.acosys.camera;

import android.hardware.Camera;
import android.os.Handler;

import com.elverio.util.AppLog;

class AutoFocusListener implements Camera.AutoFocusCallback {

    AutoFocusListener(LegacyCameraRecorder legacyCameraRecorder) {
        owner = legacyCameraRecorder;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        AppLog.debug("オートフォーカス完了" + owner.state);
        camera.stopPreview();
        // State 5 means no further capture should be started
        if (owner.state != 5) {
            // Handler() binds to this thread's looper, and TakePictureTask checks the state again
            // after the 200 ms delay.
            Handler handler = new Handler();
            handler.postDelayed(new TakePictureTask(this), 200L);
        }
    }

    final LegacyCameraRecorder owner;

}
