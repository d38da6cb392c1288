/*
 * Each time the reader signals a new image, starts a fresh ImageProcessTask, so decoding happens
 * in AsyncTask's background work, not in this callback.
 */
package com.elverio.photoedit.camera;

import android.media.ImageReader;

class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    final CameraController owner;

    ImageAvailableListener(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {

        ImageProcessTask task = new ImageProcessTask(owner, reader);
        task.execute();
    }
}
