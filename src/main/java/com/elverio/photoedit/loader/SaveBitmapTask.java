/*
 * Stores a freshly downloaded image off the main thread, then hides the "@indicator" overlay and
 * passes the bitmap to the loader's listener with true.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class SaveBitmapTask extends AsyncTask<String, Void, Bitmap> {
    final StampLoader loader;
    Bitmap bitmap = null;

    public SaveBitmapTask(StampLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            String f = params[0];
            String e = params[1];
            String p = params[2];
            // Parameters arrive as file name, directory and prefix, matching BitmapFetchCallback's
            // execute call, and are reordered for saveBitmap.
            loader.store.saveBitmap(bitmap, p, e, f);
        } catch (Exception ex) {
            // a failed save still hands the downloaded bitmap to the listener
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        loader.app.hideOverlay("@indicator");
        loader.listener.onResult(true, result);
    }
}
