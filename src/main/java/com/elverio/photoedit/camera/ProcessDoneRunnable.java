/*
 * Sends the owner's bitmap under code 3, then sets state 4, which emits code 8 if it changed.
 */
package com.elverio.photoedit.camera;

class ProcessDoneRunnable implements Runnable {

    final ImageProcessTask task;

    ProcessDoneRunnable(ImageProcessTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.owner.notifyListener(3, task.owner.bitmap);
        task.owner.setState(4);
    }
}
