/*
 * Posted by beginPreview; when run it marks the readiness delay elapsed.
 */
package com.elverio.asobo.acosys.camera;

class DelayedStartTask implements Runnable {
	final CameraRecorder outer;

	DelayedStartTask(CameraRecorder outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.delayElapsed = true;
	}
}
