/*
 * Counts frame image replies, failed or not, in the loader's frameImageCount, and calls
 * advanceStage on the reply that brings the count up to the category total.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

class FrameImageCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;

    FrameImageCallback(PhotoEditLoader loader, int total) {
        this.loader = loader;
        this.total = total;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        loader.frameImageCount++;

        if (loader.frameImageCount == total) {

            loader.advanceStage();
        }
    }
}
