/*
 * Sets a MediaRecorder's video source to SURFACE, so frames must be rendered into the recorder's
 * input surface, for example by a capture session.
 */
package com.elverio.photoedit.camera;

import android.media.MediaRecorder;

class VideoSourceConfigurator implements MediaRecorderConfigurer {
	final CameraController camera;
	VideoSourceConfigurator(CameraController cc) {
		this.camera = cc;
	}

	@Override
	public void configure(MediaRecorder mediaRecorder) {
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
	}
}
