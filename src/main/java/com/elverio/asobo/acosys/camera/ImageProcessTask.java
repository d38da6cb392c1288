/*
 * AsyncTask that copies the newest image's first plane into a byte array, hands it to the
 * controller, builds the rotation matrix and posts a finish notice to the main handler.
 * doInBackground delegates to processImage, and onPostExecute delegates to deliverResult, which
 * subclasses can override.
 */
package com.elverio.asobo.acosys.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;

import java.nio.ByteBuffer;

class ImageProcessTask extends AsyncTask<String, Integer, Bitmap>{

    final CameraController camera;
    ImageReader imageReader;

    public ImageProcessTask(final CameraController camera, final ImageReader imageReader) {
        super();
        this.camera = camera;
        this.imageReader = imageReader;
    }

    protected Bitmap processImage(final String... params) {
        // acquireLatestImage returns null when no image is queued; the task then yields null and
        // leaves the controller untouched.
        final Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return null;
        }
        final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        //ByteBufferをbyte[]に変換
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        camera.setCameraImage(bytes);

        // The image is closed after its bytes are copied, which returns its slot to the reader.
        image.close();
        camera.matrix = new Matrix();

        // Rotation is sensor orientation minus display rotation: 90 and 0 give 90, while a front
        // camera at 270 with display 90 gives 180 plus 180, or 360.
        float orientation = (camera.cameraOrientation - camera.displayRotation);
        // フロントカメラで縦向きの場合は180度加える
        orientation += camera.frontCamera
                && (camera.displayRotation == 90 || camera.displayRotation == 270)
                ? 180 : 0;
        camera.matrix.postRotate(orientation);
        // captureState is set to 4 before the finish notice is posted.
        camera.captureState = 4;
        camera.mainHandler.post(new ProcessingFinishedRunnable(this));

        return camera.bitmap;
    }

    /**
     * 処理結果の受け取り。オーバーライド可能。
     */
    protected void deliverResult(final Bitmap bitmap) {
        super.onPostExecute(bitmap);
    }

    @Override
    protected Bitmap doInBackground(final String... params) {
        return processImage(params);
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        deliverResult(bitmap);
    }

}
