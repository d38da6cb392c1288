/*
 * Counts frame thumbnail replies, ignoring the failed flag, in the loader's shared
 * frameThumbCount, and calls advanceStage once the count equals the number of frame categories.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

class FrameThumbProgressCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;

    FrameThumbProgressCallback(PhotoEditLoader loader, int total) {
        this.loader = loader;
        this.total = total;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        loader.frameThumbCount++;

        if (loader.frameThumbCount == total) {
            loader.advanceStage();
        }
    }
}
