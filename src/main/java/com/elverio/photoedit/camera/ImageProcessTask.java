/*
 * Takes the reader's latest image, copies its first plane's bytes and decodes them into the
 * owner's bitmap via decodeSampled. It then builds a rotation matrix on the owner and sets
 * captureState to 4. Finally it posts ProcessDoneRunnable to the owner's mainHandler.
 */
package com.elverio.photoedit.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;

import java.nio.ByteBuffer;

class ImageProcessTask extends AsyncTask<String, Integer, Bitmap> {

    final CameraController  owner;
    ImageReader             reader;

    public ImageProcessTask(CameraController owner, ImageReader reader) {
        this.owner = owner;
        this.reader = reader;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Image image = reader.acquireLatestImage();
        // With no image available nothing is posted, so the listener hears nothing.
        if(image == null) return null;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        owner.decodeSampled(bytes);
        image.close();

        owner.matrix = new Matrix();
        // Sensor 90 with display 90 gives 0; a mirrored camera in that rotation adds 180, giving
        // 180.
        float r = owner.sensorOrientation - owner.displayRotation;
        if(owner.mirrored && (owner.displayRotation == 90 || owner.displayRotation == 270)) {
            r += 180f;
        }
        owner.matrix.postRotate(r);

        owner.captureState = 4;
        owner.mainHandler.post(new ProcessDoneRunnable(this));
        return owner.bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
    }
}
