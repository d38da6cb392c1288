/*
 * Counts light image replies, ignoring the failed flag, in the loader's lightImageCount, and calls
 * advanceStage on the reply that brings the count up to the total passed in.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

class LightImageCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;

    LightImageCallback(PhotoEditLoader loader, int total) {
        this.loader = loader;
        this.total = total;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        loader.lightImageCount++;

        if (loader.lightImageCount == total) {

            loader.advanceStage();
        }
    }
}
