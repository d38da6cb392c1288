/*
 * Handles the network result for one image of a batch started by loadImages or loadFrameImages. A
 * failed download marks the loader as failed and counts the step at once; a received bitmap goes
 * to SaveThumbTask, which saves it and counts the step when done.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

import com.elverio.asobo.acosys.http.LoadListener;
import com.elverio.asobo.acosys.http.LoadResponse;
import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.util.AppLog;

import java.util.Map;

class ImageFetchCallback implements LoadListener {
    final StampLoader loader;
    final String url;
    final String prefix;
    final String dirName;

    ImageFetchCallback(StampLoader loader, String url, String prefix, String dirName) {
        this.loader = loader;
        this.url = url;
        this.prefix = prefix;
        this.dirName = dirName;
    }

    @Override
    public void onResult(LoadResult result) {
        Bitmap bm = result.getBitmap();
        LoadResponse response = result.getResponse();
        if (bm == null) {
            loader.failed = true;
            // Rebuilds the batch counter key: prefix "frame_", dirName "a" and a url containing
            // "/thum" give "frame_athum".
            String kind = url.contains("/thum") ? "thum" : "url";
            String ckey = prefix + dirName + kind;
            AppLog.debug("@@@@画像取得失敗" + ckey);
            loader.finishStep(false, ckey);
        } else {
            Map headers = response.getHeaders();
            String filename = (String) headers.get("filename");
            String dirname = (String) headers.get("dirname");
            String prefix_1 = (String) headers.get("prefix");
            // The response's error message is passed as the third parameter, which SaveThumbTask
            // reads when building its counter key.
            new SaveThumbTask(loader, bm).execute(filename, dirname, response.getErrorMessage(), prefix_1);
        }
    }
}
