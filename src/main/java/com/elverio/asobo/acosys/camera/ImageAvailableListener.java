/*
 * Image-reader callback that starts a new ImageProcessTask for each available image, passing it
 * the controller and the reader.
 */
package com.elverio.asobo.acosys.camera;

import android.media.ImageReader;

class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    final CameraController camera;

    ImageAvailableListener(CameraController controller) {
        this.camera = controller;
    }

    @Override
    public void onImageAvailable(final ImageReader imageReader) {
        ImageProcessTask task = new ImageProcessTask(camera, imageReader);
        task.execute();
    }
}
