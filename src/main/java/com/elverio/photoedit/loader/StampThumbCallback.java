/*
 * Drives the one-category-at-a-time stamp thumbnail chain. Each reply, failed or not, bumps
 * stampThumbCount; while the count is below the total it asks the loader for the next category,
 * and when the count equals the total it advances the stage.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

class StampThumbCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;

    StampThumbCallback(PhotoEditLoader loader, int total) {
        this.loader = loader;
        this.total = total;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        loader.stampThumbCount++;

        if (loader.stampThumbCount < total) {
            loader.loadStampThumbnails();
        }

        if (loader.stampThumbCount == total) {

            loader.advanceStage();

        }
    }
}
