/*
 * One-method interface: implementations receive a MediaRecorder in configure and adjust it.
 */
package com.elverio.photoedit.camera;

import android.media.MediaRecorder;

public interface MediaRecorderConfigurer {
	void configure(MediaRecorder recorder);
}
