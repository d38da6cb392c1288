/*
 * Stores one downloaded image of a batch off the main thread, then counts that step through
 * finishStep.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class SaveThumbTask extends AsyncTask<String, Void, String> {
    final StampLoader loader;
    Bitmap bitmap = null;

    public SaveThumbTask(StampLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    protected String doInBackground(String... params) {
        String counterName = "";
        try {
            String f = params[0];
            String e = params[1];
            String url = params[2];
            String p = params[3];
            loader.store.saveBitmap(bitmap, p, e, f);
            // The counter key is prefix, directory and "thum" or "url", built the same way as
            // ImageFetchCallback's failure key; if anything throws, the key stays empty.
            counterName = p + e + (url.contains("/thum") ? "thum" : "url");
        } catch (Exception ex) {
            counterName = "";
        }
        return counterName;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        loader.finishStep(false, result);
    }
}
