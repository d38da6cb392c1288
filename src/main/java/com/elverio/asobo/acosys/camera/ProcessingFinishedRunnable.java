/*
 * Main-thread step after image processing: sends the controller's bitmap to the listener as event
 * 3, then sets state 4.
 */
package com.elverio.asobo.acosys.camera;

class ProcessingFinishedRunnable implements Runnable {

    final ImageProcessTask task;

    ProcessingFinishedRunnable(ImageProcessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.camera.notifyListener(3, task.camera.bitmap);
        task.camera.setState(4);
    }
}
