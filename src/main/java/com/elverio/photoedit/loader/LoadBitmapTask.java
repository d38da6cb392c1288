/*
 * Reads an already cached image off the main thread, then hides the "@indicator" overlay and
 * delivers the bitmap to the loader's listener with false.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
    final StampLoader loader;

    public LoadBitmapTask(StampLoader loader) {
        this.loader = loader;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bm = null;
        try {
            String f = params[0];
            String e = params[1];
            String p = params[2];
            // Parameters arrive as file name, directory and prefix and are passed to the store in
            // reverse order; any exception yields a null bitmap.
            bm = loader.store.loadBitmap(p, e, f);
        } catch (Exception ex) {
            bm = null;
        }
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        loader.app.hideOverlay("@indicator");
        loader.listener.onResult(false, result);
    }
}
