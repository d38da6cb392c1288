package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

import java.util.ArrayList;

class FrameDownloadCallback implements ResultListener {
    final PhotoEditLoader loader;
    final int total;
    final ListResultCallback callback;

    FrameDownloadCallback(PhotoEditLoader loader, int total, ListResultCallback callback) {
        this.loader = loader;
        this.total = total;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean failed, Bitmap value) {

        // Counts replies and moves the bar; when all replies are in, the view is closed.
        loader.frameThumbCount++;

        loader.updateProgress(loader.frameThumbCount);

        if (loader.frameThumbCount == total) {
            loader.dismissLoadingView();

            // Thumbnails go to the callback only if no error toast has been shown. Only the last
            // reply's failed flag is checked; the loader keeps it set from an earlier failure.
            boolean error = loader.showLoadError(failed);

            if (error == false) {
                ArrayList categories = new ArrayList();
                ArrayList thumbnails = new ArrayList();

                Bitmap image = null;

                for (int i = 0; i < loader.frameCategories.size(); i++) {
                    // The thumbnails are read back from the local cache, not taken from the
                    // downloaded bitmaps.
                    ImageFileCache cache = new ImageFileCache(loader.context);

                    String categoryName = (String) loader.frameCategories.get(i);

                    image = cache.loadBitmap("frame_", categoryName, "thum.png");

                    thumbnails.add(image);
                    categories.add(categoryName);
                }

                callback.onResult(thumbnails, categories);
            }
        }
    }
}
