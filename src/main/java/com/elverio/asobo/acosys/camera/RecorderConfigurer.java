/*
 * Subclass hook applied to each new MediaRecorder before its audio and profile settings.
 */
package com.elverio.asobo.acosys.camera;

import android.media.MediaRecorder;

public interface RecorderConfigurer {
	void configure(MediaRecorder recorder);
}
