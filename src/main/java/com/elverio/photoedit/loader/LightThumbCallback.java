/*
 * Counts light thumbnail replies, failed or not, in lightThumbCount; the reply that makes the
 * count equal the total moves the loader on to its next stage.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

class LightThumbCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;

    LightThumbCallback(PhotoEditLoader loader, int total) {
        this.loader = loader;
        this.total = total;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        loader.lightThumbCount++;

        if (loader.lightThumbCount == total) {
            loader.advanceStage();
        }
    }
}
