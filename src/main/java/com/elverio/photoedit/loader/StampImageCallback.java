/*
 * Drives the one-category-at-a-time stamp image chain. Each reply, failed or not, bumps
 * stampImageCount; while the count is below the total it asks the loader for the next category,
 * and when the count reaches the total it advances the stage.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

class StampImageCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;

    StampImageCallback(PhotoEditLoader loader, int total) {
        this.loader = loader;
        this.total = total;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        loader.stampImageCount++;

        if (loader.stampImageCount < total) {

            loader.loadStampImages();
        }

        if (loader.stampImageCount == total) {

            loader.advanceStage();

        }
    }
}
