/*
 * Turns captured JPEG bytes into the owner's bitmap, builds a display matrix for it, passes the
 * bitmap to the listener with code 3 and moves the owner to state 4, doing nothing in state 5.
 */
package com.elverio.asobo.acosys.camera;

import android.graphics.Matrix;
import android.hardware.Camera;

import com.elverio.util.AppLog;

class JpegPictureSaver implements Camera.PictureCallback {

    JpegPictureSaver(LegacyCameraRecorder legacyCameraRecorder) {
        owner = legacyCameraRecorder;
    }

    @Override
    public void onPictureTaken(byte[] imageBytes, Camera camera) {

        AppLog.debug("JPEGイメージ生成された" + owner.state);

        if (owner.state != 5) {

            // setCameraImage is expected to fill owner.bitmap, which is read next.
            owner.setCameraImage(imageBytes);

            final int width = owner.bitmap.getWidth();
            final int height = owner.bitmap.getHeight();

            // A new matrix per picture keeps transforms from an earlier capture from piling up.
            owner.matrix = new Matrix();

            // Mirror the image horizontally
            if (owner.frontCamera) {
                owner.matrix.postScale(-1f, 1f);
            }

            // Mirroring is applied before rotation, and rotation only for landscape bitmaps:
            // 1920x1080 is rotated, 1080x1920 is not.
            if (width > height) {
                AppLog.debug("JPEG生成横長" + owner.cameraOrientation);
                owner.matrix.postRotate(owner.cameraOrientation);
            }

            owner.notifyListener(3, owner.bitmap);

            owner.setState(4);

        }

    }

    final LegacyCameraRecorder owner;

}
