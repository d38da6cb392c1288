/*
 * Handles the network result for one image requested by loadImageCached: a missing bitmap ends the
 * request at once, and a received one is passed to SaveBitmapTask for storage and delivery.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

import com.elverio.asobo.acosys.http.LoadListener;
import com.elverio.asobo.acosys.http.LoadResult;

import java.util.Map;

class BitmapFetchCallback implements LoadListener {
    final StampLoader loader;

    BitmapFetchCallback(StampLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResult(LoadResult result) {
        Bitmap bm = result.getBitmap();
        if (bm == null) {
            // The overlay shown by loadImageCached is hidden here because no task follows on this
            // path.
            loader.app.hideOverlay("@indicator");
            loader.listener.onResult(true, null);
        } else {
            // File name, directory and prefix are read from the response headers and passed in the
            // order SaveBitmapTask reads them.
            Map headers = result.getResponse().getHeaders();
            String fileName = (String) headers.get("filename");
            String dirName = (String) headers.get("dirname");
            String prefix = (String) headers.get("prefix");
            new SaveBitmapTask(loader, bm).execute(fileName, dirName, prefix);
        }
    }
}
