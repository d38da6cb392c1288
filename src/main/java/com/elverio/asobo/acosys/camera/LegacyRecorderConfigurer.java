/*
 * Hands the owner's camera to a MediaRecorder, which then records from it while previewing on the
 * owner's surface.
 */
package com.elverio.asobo.acosys.camera;

import android.media.MediaRecorder;

import com.elverio.util.AppLog;

class LegacyRecorderConfigurer implements RecorderConfigurer {

    LegacyRecorderConfigurer(LegacyCameraRecorder legacyCameraRecorder) {
        owner = legacyCameraRecorder;
    }

    @Override
    public void configure(MediaRecorder recorder) {
        try {
            // The camera must be unlocked before setCamera, and any exception skips the remaining
            // steps and is only logged.
            owner.camera.unlock();

            recorder.setCamera(owner.camera);

            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            recorder.setPreviewDisplay(owner.surfaceHolder.getSurface());

        } catch (Exception ex) {
            AppLog.debug(ex.getMessage());
        }
    }

    final LegacyCameraRecorder owner;

}
