/*
 * Recorder configurer that sets the MediaRecorder's video source to SURFACE, so recorded frames
 * come from a surface the recorder provides.
 */
package com.elverio.asobo.acosys.camera;

import android.media.MediaRecorder;

class VideoSourceSurface implements RecorderConfigurer {

    final CameraController camera;

    VideoSourceSurface(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void configure(MediaRecorder mediaRecorder) {
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    }
}
