/*
 * Downloads and caches the decoration images described by the stored stamp JSON and reports
 * results to a ResultListener. parseStampJson must succeed first, since the loads read stampJson.
 * Batch loads set a counter total, then count one finishStep per image, at once for cached images
 * or later from ImageFetchCallback and SaveThumbTask; finishLoading reports when the count reaches
 * the total. Single loads go through loadImageCached, whose tasks deliver the bitmap directly. The
 * listener, failed flag and counter are shared by every load on one instance.
 */
package com.elverio.photoedit.loader;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class StampLoader implements  ProgressListener {
    private Context context = null;
    AppGlobal app = null;
    /**
     * Images are looked up and saved by prefix, directory and file name.
     */
    ImageFileCache store = null;
    private JSONObject stampJson = null;
    /**
     * One entry per batch, keyed by prefix, directory and url key, such as "frame_aurl".
     */
    private ImageCounter counter = null;
    private boolean indicatorDisabled = false;

    public StampLoader(Context parentContext) {
        context = parentContext;
        // The context must be an Activity whose application is an AppGlobal, or these casts throw
        // ClassCastException.
        app = (AppGlobal) ((Activity) context).getApplication();
        store = new ImageFileCache(context);
        counter = new ImageCounter();
    }

    /**
     * For mode "data" returns stampJson[category].data[directory]; for any other mode, such as
     * "index", returns stampJson[category][mode]. A parse error is logged and yields null.
     */
    private JSONArray getJsonArray(String category, String mode, String directory) {
        JSONArray arr = null;
        try {
            JSONObject category_obj = this.stampJson.getJSONObject(category);
            if (mode.equals("data")) {
                category_obj = category_obj.getJSONObject(mode);
                arr = category_obj.getJSONArray(directory);
            } else {
                arr = category_obj.getJSONArray(mode);
            }
        } catch (JSONException e) {
            AppLog.errorWithThrowable("画像情報パラメータ情報解析エラー[" + category + " / " + mode + " / " + directory + "]", e);
        }
        return arr;
    }

    /**
     * Counts one completed image for the batch key and ends the batch when the count equals the
     * total set by setValue; with immediately set it ends at once and ignores key. Example: after
     * setValue(3, "frame_aurl"), three calls return counts 1, 2 and 3, and the third triggers
     * finishLoading; a fourth would give 4 and never match.
     */
    void finishStep(boolean immediately, String key) {
        if (immediately) {
            AppLog.debug("強制終了" + key);
            finishLoading();
            return;
        }
        int cnt = counter.increment(key);
        int max = counter.getValue(key);
        if (countListener != null) countListener.onCount(cnt, key);
        if (max == cnt) finishLoading();
    }

    /**
     * Counts one step per image; finishLoading fires when the count reaches the total, or at once
     * when the JSON section is missing or empty.
     */
    private boolean loadImages(String category, String mode, String directory, String prefix, ResultListener listener, String urlKey) {
        // Each load replaces the shared listener, so steps still pending from an earlier batch
        // report to this one.
        this.listener = listener;
        String counterKey = prefix + directory + urlKey;
        AppLog.debug("@@@@@getImages:" + category + "," + mode + "," + directory + "," + prefix + "," + urlKey + counterKey);
        int count = 0;
        JSONArray arr = null;
        // Light and frame data entries are single objects, so each counts as one image read
        // through getJsonObject.
        if (mode.equals("data") && (category.equals("light") || category.equals("frame"))) {
            count = 1;
        } else {
            arr = getJsonArray(category, mode, directory);
            if (arr == null) {
                failed = true;
                finishStep(true, null);
                return false;
            } else {
                count = arr.length();
            }
        }
        this.counter.setValue(count, counterKey);
        if (count == 0) finishStep(true, counterKey);
        String category_sub = null;
        for (int i = 0; i < count; i++) {
            try {
                JSONObject jobj = null;
                if (arr != null) {
                    jobj = arr.getJSONObject(i);
                } else {
                    jobj = getJsonObject(category, mode, directory);
                }
                // A missing url key yields the string "null", which still goes to resolveFileName
                // and the cache check.
                String url = jobj.optString(urlKey, "null");
                String filename = resolveFileName(prefix, mode, url, urlKey);
                // Index entries name their own subdirectory; data entries use the directory
                // argument.
                if (mode.equals("index")) category_sub = jobj.getString("category");
                else if (mode.equals("data")) category_sub = directory;
                // Cached images count immediately; uncached ones count later, when
                // ImageFetchCallback or SaveThumbTask calls finishStep.
                if (!store.isCached(prefix, category_sub, filename)) {
                    fetchImage(url, filename, category_sub, prefix);
                } else {
                    finishStep(false, counterKey);
                }
            } catch (Exception ex) {
                AppLog.errorWithThrowable("getImage で例外発生", ex);
                failed = true;
                finishStep(false, counterKey);
            } catch (Throwable t) {
                // Errors are still counted so the batch can reach its total, then rethrown.
                failed = true;
                finishStep(false, counterKey);
                throw t;
            }
        }
        // Reflects only failures seen so far; downloads still in flight can set failed later,
        // before finishLoading reports it.
        return (!failed);
    }

    /**
     * For mode "data" returns stampJson[category].data[directory] as an object; for other modes
     * returns the category object itself. Errors are logged and give null.
     */
    private JSONObject getJsonObject(String category, String mode, String directory) {
        JSONObject jobj = null;
        try {
            jobj = this.stampJson.getJSONObject(category);
            if (mode.equals("data")) {
                jobj = jobj.getJSONObject(mode).getJSONObject(directory);
            }
        } catch (JSONException e) {
            AppLog.errorWithThrowable("画像情報パラメータ情報解析エラー[" + category + " / " + mode + " / " + directory + "]", e);
            jobj = null;
        }
        return jobj;
    }

    /**
     * Starts an asynchronous download whose result goes to ImageFetchCallback, with file name,
     * directory and prefix set as request parameters.
     */
    private void fetchImage(String url, String filename, String category_sub, String prefix) {
        ApiLoader loader = new ApiLoader(app, 17);
        loader.setParam("filename", filename);
        loader.setParam("dirname", category_sub);
        loader.setParam("prefix", prefix);
        loader.load(url, new ImageFetchCallback(this, url, prefix, category_sub));
    }

    /**
     * Delivers one image, from the store through LoadBitmapTask if cached, otherwise by download
     * through BitmapFetchCallback and SaveBitmapTask; neither path uses the step counter.
     */
    private void loadImageCached(String url, String filename, String category_sub, String prefix, ResultListener listener) {
        this.listener = listener;
        if (store.isCached(prefix, category_sub, filename)) {
            new LoadBitmapTask(this).execute(new String[]{filename, category_sub, prefix});
        } else {
            if (!indicatorDisabled) app.showOverlay("@indicator");
            ApiLoader loader = new ApiLoader(app, 17);
            loader.setParam("filename", filename);
            loader.setParam("dirname", category_sub);
            loader.setParam("prefix", prefix);
            loader.load(url, new BitmapFetchCallback(this));
        }
    }

    /**
     * Set by any failed image of a batch and read by finishLoading; only loadFrame and
     * loadImagesWithUrlKey clear it.
     */
    boolean failed = false;

    private void resetFailed() {
        failed = false;
    }

    /**
     * Reports the batch result with a null bitmap; the images themselves stay in the store.
     */
    private void finishLoading() {
        app.hideOverlay("@indicator");
        listener.onResult(failed, null);
    }

    //ファイル名を取得
    protected String resolveFileName(String prefix, String mode, String url, String urlKey) {
        // Uses the last url segment, so "a/b/pic.png" gives "pic.png"; split drops trailing empty
        // strings, so "a/b/" gives "b".
        String filename = url.split("/")[url.split("/").length - 1];
        // Light and frame data get fixed names: thum becomes "thum.png", and frame top, bottom and
        // side are saved under the key name itself.
        if (prefix.equals("light_") && mode.equals("data") && urlKey.equals("thum"))
            filename = "thum.png";
        if (prefix.equals("frame_")) {
            if (mode.equals("data") && urlKey.equals("thum"))
                filename = "thum.png";
            else if (mode.equals("data") && (urlKey.equals("top") || urlKey.equals("bottom") || urlKey.equals("side"))) {
                filename = urlKey;
            }

        }
        return filename;
    }

    ResultListener listener = null;

    @Override
    public void onProgressComplete(int max) {
    }

    private CountListener countListener = null;

    public void clearCountListener() {
        this.countListener = null;
    }

    /**
     * Only detaches the count listener; downloads already started still complete and report to the
     * result listener.
     */
    public void cancel() {
        clearCountListener();
    }

    public void setCountListener(CountListener listener) {
        this.countListener = listener;
    }

    /**
     * Loads stamp.data[category][index].url under prefix "stp_l_" with the given file name. Any
     * lookup error, including a stampJson not yet parsed, returns false, as does an empty url.
     */
    public boolean loadStamp(String category, int index, String filename, ResultListener listener) {
        String url = null;
        try {
            url = this.stampJson.getJSONObject("stamp").getJSONObject("data").getJSONArray(category).getJSONObject(index).getString("url");
        } catch (Throwable t) {
            AppLog.errorWithThrowable("スタンプ情報解析エラー", t);
            return false;
        }
        if (!TextUtils.isEmpty(url)) {
            loadImageCached(url, filename, category, "stp_l_", listener);
            return true;
        }
        return false;
    }

    public boolean loadFrame(String dir, ResultListener listener) {
        // Clears the failed flag first, unlike a direct loadFrameImages call.
        resetFailed();
        return loadFrameImages("frame", "data", dir, "frame_", listener);
    }

    /**
     * Fetches the top, bottom and, when present, side images of one frame as one batch counted
     * under prefix, directory and "url".
     */
    public boolean loadFrameImages(String category, String mode, String directory, String prefix, ResultListener listener) {
        AppLog.debug("@@@@@getFrameImages:" + category + "," + mode + "," + directory + "," + prefix);
        this.listener = listener;
        JSONObject jobj = getJsonObject(category, mode, directory);
        int count = 0;
        if (jobj == null) {
            failed = true;
            finishStep(true, null);
            return false;
        }

        String side = jobj.optString("side", "null");
        String[] frame_url_key = {"top", "bottom", "side"};
        String[] frame_url_key2 = {"top", "bottom"};
        // A missing side key gives the default string "null", so the batch expects two images
        // instead of three.
        String[] frame_url_key_target = (side == null || side.equals("null")) ? frame_url_key2 : frame_url_key;
        count = frame_url_key_target.length;
        String counterKey = prefix + directory + "url";
        this.counter.setValue(count, counterKey);
        if (!indicatorDisabled) app.showOverlay("@indicator");
        String category_sub = null;
        for (int i = 0; i < count; i++) {
            try {
                String url = jobj.optString(frame_url_key_target[i], "null");
                // A missing top or bottom url is counted as done so the batch can still finish.
                if (url == null || url.equals("null")) {
                    finishStep(false, counterKey);
                    continue;
                }
                String filename = resolveFileName(prefix, mode, url, frame_url_key_target[i]);
                if (mode.equals("index")) category_sub = jobj.getString("category");
                else if (mode.equals("data")) category_sub = directory;
                if (!store.isCached(prefix, category_sub, filename)) {
                    fetchImage(url, filename, category_sub, prefix);
                } else {
                    finishStep(false, counterKey);
                }
            } catch (Exception ex) {
                AppLog.errorWithThrowable("getFrameImages で例外発生", ex);
                failed = true;
                finishStep(false, counterKey);
            } catch (Throwable t) {
                failed = true;
                finishStep(false, counterKey);
                throw t;
            }
        }
        return (!failed);
    }

    //指定・URLキー指定
    public boolean loadImagesWithUrlKey(String category, String mode, String directory, String prefix, String urlKey, ResultListener listener) {
        resetFailed();
        return loadImages(category, mode, directory, prefix, listener, urlKey);
    }

    /**
     * Cached files are not cleared, so already stored images are counted without refetching.
     */
    public boolean reloadImages(String category, String mode, String directory, String prefix, String urlKey, ResultListener listener) {
        return loadImagesWithUrlKey(category, mode, directory, prefix, urlKey, listener);
    }

    public void disableIndicator() {
        // Nothing in StampLoader sets it back, so the overlay stays off for this instance.
        indicatorDisabled = true;
    }

    /**
     * The background prefetch runs without the "@indicator" overlay.
     */
    public void prepareDownload() {
        disableIndicator();
    }

    /**
     * Loads light.data[directory].url under prefix "light_", named after the url's last segment;
     * lookup errors return false.
     */
    public boolean loadLight(String directory, ResultListener listener) {
        String url = null;
        String filename = null;
        try {
            url = this.stampJson.getJSONObject("light").getJSONObject("data").getJSONObject(directory).getString("url");
            filename = url.substring(url.lastIndexOf('/') + 1);
        } catch (Throwable t) {
            AppLog.errorWithThrowable("ライト情報解析エラー", t);
            return false;
        }
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)) {
            loadImageCached(url, filename, directory, "light_", listener);
            return true;
        }
        return false;
    }

    public boolean loadBitmap(String directory, ResultListener listener) {
        return loadLight(directory, listener);
    }

    /**
     * Re-reads the "stamp" setting and parses it on every call, replacing stampJson; a parse
     * failure leaves it null and logs an extra failure event, while the parse event is logged
     * either way.
     */
    public boolean parseStampJson() {
        EncryptedSettings settings = new EncryptedSettings(context);
        String stampData = settings.getSecureString("stamp");
        HashMap logs = new HashMap();
        try {
            this.stampJson = new JSONObject(stampData);
        } catch (JSONException e) {
            AppLog.errorWithThrowable("画像装飾パラメータ情報解析エラー", e);
            this.stampJson = null;
            AnalyticsLogger.logUnexpectedCycle50(logs, 502);
        }
        AnalyticsLogger.logEventCycle50("photoedit_parse_json", logs);
        return this.stampJson != null;
    }

    public boolean isAvailable() {
        return parseStampJson();
    }

    /**
     * Loads the stored JSON for the prefetch; each stage then skips what is already saved.
     */
    public boolean needsDownload() {
        return parseStampJson();
    }

    /**
     * Null until parseStampJson succeeds, and again after it fails.
     */
    public JSONObject getStampJson() {
        return this.stampJson;
    }
}
