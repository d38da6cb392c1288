/*
 * Reads an index JSON from the StampLoader into stamp, light and frame category lists, then
 * downloads their thumbnails and full images through a stage machine. startLoading runs six stages
 * in a fixed order: light thumbnails, frame thumbnails, stamp thumbnails, light images, frame
 * images, stamp images. Each loadX method sets state and goes straight to advanceStage when its
 * cache check passes; otherwise it hands the downloader a result callback per request. Those
 * callbacks bump a counter field on this object and call advanceStage when it reaches the category
 * count, so stages move on only while state and the counters stay in step. The loadAll methods and
 * loadStampCategory download on demand behind a ProgressOverlay and report through a
 * ListResultCallback.
 */
package com.elverio.photoedit.loader;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEditLoader implements ProgressListener {
    /**
     * Set by the first getInstance call; later calls return it and ignore their arguments.
     */
    static PhotoEditLoader instance = null;

    /**
     * The stage now running: 3 light thumbs, 5 frame thumbs, 1 stamp thumbs, 4 light images, 6
     * frame images, 2 stamp images. It starts at 0, which matches no case in advanceStage.
     */
    int state = 0;

    Context context = null;
    StampLoader downloader = null;

    ArrayList<String> stampCategories = null;

    ArrayList<String> lightCategories = null;

    ArrayList<String> frameCategories = null;

    /**
     * Maps each stamp category to the name beside it in stamp.index; if a category repeats, its
     * last name wins.
     */
    HashMap stampNames = null;

    /**
     * Reply counters bumped by the result callbacks; each stage compares its counter to its
     * category count, and the stamp stages also use theirs as the index of the next category to
     * request.
     */
    int stampImageCount = 0;
    int lightImageCount = 0;
    int frameImageCount = 0;

    int stampThumbCount = 0;
    int lightThumbCount = 0;
    int frameThumbCount = 0;

    public ListResultCallback listener = null;

    ProgressOverlay loadingView = null;

    private AppGlobal appGlobal = null;

    private JSONObject indexJson = null;
    private ImageFileCache localCache = null;

    /**
     * Holds the per-stage saved flags that isMarkedSaved reads and markSaved writes.
     */
    private EncryptedSettings preferences = null;

    /**
     * The stamp.data object mapping each category to its stamp list, read by the stamp cache
     * checks; it stays null if parsing fails before it is set.
     */
    private JSONObject stampData;

    /**
     * True from startLoading until the stamp image stage ends, so calling startLoading again in
     * that span does nothing.
     */
    private boolean active = false;

    /**
     * Cleared only by loadStampCategory; while it is true, showLoadError shows no toast and
     * returns true.
     */
    private boolean errorShown = false;
    private Toast toast = null;

    /**
     * The context must be an Activity, because its Application is cast to AppGlobal; the category
     * lists are filled in the order of their index arrays.
     */
    public PhotoEditLoader(Context context, StampLoader loader) {
        this.context = context;
        appGlobal = ((AppGlobal) (((Activity) this.context).getApplication()));

        downloader = loader;

        localCache = new ImageFileCache(this.context);
        preferences = new EncryptedSettings(this.context);

        stampCategories = new ArrayList<String>();

        lightCategories = new ArrayList<String>();

        frameCategories = new ArrayList<String>();

        stampNames = new HashMap();

        resetCounters();

        // The index is fetched once here; getStampCount and the cache checks read it again later.
        indexJson = downloader.getStampJson();

        Map ad = new HashMap();

        // One try covers all three sections, so a JSON error stops parsing at that point: for
        // example, a bad stamp entry keeps the stamp categories read before it and leaves the
        // light and frame lists empty.
        try {
            JSONObject stampJson = indexJson.getJSONObject("stamp");
            stampData = stampJson.getJSONObject("data");
            JSONArray index = stampJson.getJSONArray("index");

            String category = null;
            String name = null;
            for (int i = 0; i < index.length(); i++) {
                JSONObject item = index.getJSONObject(i);
                category = item.getString("category");
                name = item.getString("name");
                stampCategories.add(category);
                stampNames.put(category, name);
            }

            JSONArray lightItem = indexJson.getJSONObject("light").getJSONArray("index");
            for (int i = 0; i < lightItem.length(); i++) {
                JSONObject item = lightItem.getJSONObject(i);
                category = item.getString("category");
                lightCategories.add(category);
            }

            JSONArray frameItem = indexJson.getJSONObject("frame").getJSONArray("index");
            for (int i = 0; i < frameItem.length(); i++) {
                JSONObject item = frameItem.getJSONObject(i);
                category = item.getString("category");
                frameCategories.add(category);
            }
        } catch (JSONException exception) {
            // The error is logged, not rethrown, so the object is still built with whatever the
            // lists hold.
            ad.put("exception", exception.toString());
            AnalyticsLogger.logUnexpectedCycle50(ad, 503);
        }

    }

    /**
     * Returns the length of the category's list under stamp.data, or 0 if the section or category
     * is missing, and logs the count as an analytics event in both cases.
     */
    private int getStampCount(String categoryName) {
        JSONArray stampList = null;
        int stampCount = 0;

        Map ad = new HashMap();

        try {
            JSONObject stampJson = indexJson.getJSONObject("stamp");
            JSONObject dataJson = stampJson.getJSONObject("data");

            stampList = dataJson.getJSONArray(categoryName);
            stampCount = stampList.length();

        } catch (JSONException exception) {
            ad.put("exception", exception.toString());
            AnalyticsLogger.logUnexpectedCycle50(ad, 504);
        }

        ad.put("stamp_num", stampCount);

        AnalyticsLogger.logEventCycle50("photoedit_get_stamp_num", ad);

        return stampCount;

    }

    public static PhotoEditLoader getInstance(Context context, StampLoader loader) {

        if (instance == null) {
            instance = new PhotoEditLoader(context, loader);
        }
        return instance;
    }

    /**
     * Does nothing while no overlay is shown; the startLoading stages never create one.
     */
    void updateProgress(int value) {
        if (loadingView != null) {
            loadingView.setBarProgress(value);
        }
    }

    // エラーのトーストは一度だけ表示し、表示済みかどうかを返す
    boolean showLoadError(boolean value) {

        // A new toast replaces any toast still showing, and the flag then blocks more toasts until
        // loadStampCategory clears it.
        if (value && !errorShown) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }

            toast = Toast.makeText(context, "画像取得エラー", android.widget.Toast.LENGTH_SHORT);

            toast.show();

            errorShown = true;
        }

        return errorShown;
    }

    /**
     * Returns the text after the last '/', e.g. 'img/frame/top.png' gives 'top.png'; a string with
     * no '/' comes back whole, and because split drops trailing empty parts, 'a/b/' gives 'b'.
     */
    private String fileNameOf(String urlString) {

        String[] values = urlString.split("/");

        return values[(values.length - 1)];

    }

    /**
     * The overlay is added only when the app's shared container exists; otherwise loadingView
     * stays null and progress updates are dropped.
     */
    private void showLoadingView(int mailNum) {

        RelativeLayout container = (RelativeLayout) appGlobal.getContainer();

        if (container != null) {

            loadingView = new ProgressOverlay(context, this);

            loadingView.setMailNum(mailNum);

            // 44 density-independent pixels converted to pixels, e.g. 88 at density 2.0.
            int margin = (int) ((new ScreenInfo(context)).getDensity() * 44.0F);

            loadingView.putParam("margin", margin);

            loadingView.setTexts(context.getResources().getString(R.string.now_loading), context.getResources().getString(R.string.downloadnum));
            loadingView.setUI(4);

            container.addView(loadingView);
            loadingView.setBarProgress(0);
        }
    }

    // 保存済みでなければ "zzz" を記録しておく
    private boolean isMarkedSaved(String key) {
        // Any stored value other than null, empty or 'zzz' counts as saved, such as the 'true'
        // that markSaved writes; a failed check leaves 'zzz', so the next check scans the files
        // again.
        boolean isSaved = false;

        String value = preferences.getSecureString(key);

        if (value != null && !value.equals("") && !value.equals("zzz")) {
            isSaved = true;
        } else {
            preferences.putSecureString(key, "zzz");
        }

        return isSaved;
    }

    private void markSaved(String key) {
        preferences.putSecureString(key, "true");
    }

    // 現在の状態に応じて次の読み込み段階へ進む
    final void advanceStage() {

        AppLog.debug("xxxx画像読み込み完了" + state);

        switch (state) {
            case 1:

                loadLightImages();
                break;

            case 2: {
                active = false;

                AppLog.debug("xxxx画像読み込み完了mActive:" + active);

                break;
            }

            case 3:

                loadFrameThumbnails();

                break;

            case 4:

                loadFrameImages();

                break;

            case 5:
                loadStampThumbnails();

                break;

            case 6:

                loadStampImages();

                break;

        }
    }

    /**
     * Removes the overlay only if the container still exists, but drops the reference in every
     * case, so later progress updates are ignored.
     */
    final void dismissLoadingView() {

        RelativeLayout container = (RelativeLayout) appGlobal.getContainer();

        if (loadingView != null) {

            if (container != null) {
                loadingView.stopFade();
                container.removeView(loadingView);
            }

            loadingView = null;

        }

    }

    public ArrayList getStampCategories() {
        return stampCategories;
    }

    /**
     * Overlay completion is ignored here; stages change only through the result callbacks.
     */
    @Override
    public void onProgressComplete(int progress) {

    }

    /**
     * Requests every light category's thumbnail at once, each with its own ThumbCollector built
     * with the category count. When the downloader refuses a request, the overlay is hidden and
     * false is returned, while requests already made keep running.
     */
    public boolean loadAllLightThumbnails(ListResultCallback listener) {

        int thumbCount = lightCategories.size();

        showLoadingView(thumbCount);

        boolean result = true;

        for (int i = 0; i < thumbCount; i++)
        {
            String category = (String) lightCategories.get(i);

            result = downloader.reloadImages("light", "data", category, "light_", "thum", new ThumbCollector(this, thumbCount, listener));

            if (result == false) {
                dismissLoadingView();
                break;
            }
        }

        return result;
    }

    /**
     * Clearing errorShown lets a failure in this request show a toast even if an earlier request
     * already showed one.
     */
    public boolean loadStampCategory(String stampName, ListResultCallback listener) {

        int stampNumber = getStampCount(stampName);

        errorShown = false;

        showLoadingView(stampNumber);

        // Progress is forwarded only for files whose name contains this category string.
        downloader.setCountListener(new FileNameProgressListener(this, stampName));

        return downloader.reloadImages("stamp", "data", stampName, "stamp_", "thum", new StampListListener(this, listener, stampName));
    }

    /**
     * Returns false at the first entry whose file, the last path segment of its urlname field, is
     * not cached under prefix and category. A JSON error, such as a missing category, ends the
     * loop and returns true.
     */
    public boolean checkFilesExist(JSONObject data, String category, String urlname, String prefix) {

        JSONArray list = null;

        try {
            list = data.getJSONArray(category);
            int stampNum = list.length();

            for (int i = 0; i < stampNum; i++) {
                String url = list.getJSONObject(i).getString(urlname);
                String fileName = fileNameOf(url);

                if (!localCache.isCached(prefix, category, fileName)) {

                    return false;
                }
            }

        } catch (JSONException e) {

        }

        return true;
    }

    public HashMap getStampNames() {
        return stampNames;
    }

    /**
     * Same pattern as loadAllLightThumbnails, but each request gets a FrameDownloadCallback, which
     * counts replies in the shared frameThumbCount.
     */
    public boolean loadAllFrameThumbnails(ListResultCallback listener) {
        int thumbCount = frameCategories.size();
        showLoadingView(thumbCount);
        boolean result = true;

        for (int i = 0; i < thumbCount; i++)
        {
            String category = (String) frameCategories.get(i);

            result = downloader.reloadImages("frame", "data", category, "frame_", "thum", new FrameDownloadCallback(this, thumbCount, listener));

            if (result == false) {
                dismissLoadingView();
                break;
            }
        }

        return result;

    }

    /**
     * Called by the constructor and startLoading; the loadAll methods and loadStampCategory do not
     * call it.
     */
    public void resetCounters() {
        stampThumbCount = 0;
        lightThumbCount = 0;

        frameThumbCount = 0;

        stampImageCount = 0;
        lightImageCount = 0;
        frameImageCount = 0;
    }

    public void startLoading() {
        if (active == false) {
            active = true;

            resetCounters();

            loadLightThumbnails();
        }
    }

    /**
     * Stamp thumbnails load one category per call: the counter picks the category, and
     * StampThumbCallback calls back here until the counter reaches the count. With 3 categories,
     * replies move the index 0, 1, 2, and the third reply calls advanceStage.
     */
    public void loadStampThumbnails() {

        state = 1;

        // The cache check runs before every step, so once all stamp thumbnails are on disk the
        // chain moves on, even if the counter is still below the count.
        boolean cached = isStampThumbsCached();

        if (cached) {
            AppLog.debug("xxxxスタンプサムネ全画像保存済み" + cached + state);
            advanceStage();
        } else {
            int thumbCount = stampCategories.size();

            downloader.reloadImages("stamp", "data", (String) stampCategories.get(stampThumbCount), "stamp_", "thum", new StampThumbCallback(this, thumbCount));
        }
    }

    /**
     * Starts one request per light category at once; the LightThumbCallback reply that brings
     * lightThumbCount up to the count advances the stage.
     */
    public void loadLightThumbnails() {

        state = 3;

        boolean cached = isLightThumbsCached();

        if (cached) {
            AppLog.debug("xxxxライトサムネ全画像保存済み" + cached + state);
            advanceStage();
        } else {
            int thumbCount = lightCategories.size();

            for (int i = 0; i < thumbCount; i++) {
                downloader.reloadImages("light", "data", (String) lightCategories.get(i), "light_", "thum", new LightThumbCallback(this, thumbCount));
            }
        }
    }

    public void loadFrameThumbnails() {
        state = 5;

        boolean cached = isFrameThumbsCached();

        if (cached) {
            AppLog.debug("xxxxフレームサムネ全画像保存済み" + cached + state);
            advanceStage();
        } else {

            int thumbCount = frameCategories.size();
            for (int i = 0; i < thumbCount; i++) {
                downloader.reloadImages("frame", "data", (String) frameCategories.get(i), "frame_", "thum", new FrameThumbProgressCallback(this, thumbCount));

            }
        }
    }

    /**
     * Full stamp images follow the same one-at-a-time chain as stamp thumbnails, using
     * StampImageCallback, stampImageCount, the 'url' field and the 'stp_l_' prefix.
     */
    public void loadStampImages() {
        state = 2;

        boolean cached = isStampImagesCached();

        if (cached) {
            AppLog.debug("xxxxスタンプイメージ全画像保存済み" + cached + state);
            advanceStage();
        } else {
            int stampCount = stampCategories.size();

            downloader.reloadImages("stamp", "data", (String) stampCategories.get(stampImageCount), "stp_l_", "url", new StampImageCallback(this, stampCount));
        }
    }

    public void loadLightImages() {
        state = 4;

        boolean cached = isLightImagesCached();

        if (cached) {
            AppLog.debug("xxxxライトイメージ全画像保存済み" + cached + state);
            advanceStage();
        } else {
            int lightCount = lightCategories.size();

            for (int i = 0; i < lightCount; i++) {
                downloader.reloadImages("light", "data", (String) lightCategories.get(i), "light_", "url", new LightImageCallback(this, lightCount));

            }
        }
    }

    public void loadFrameImages() {
        state = 6;

        boolean cached = isFrameImagesCached();

        if (cached) {
            AppLog.debug("xxxxフレームイメージ全画像保存済み" + cached + state);
            advanceStage();
        } else {
            int frameCount = frameCategories.size();

            for (int i = 0; i < frameCount; i++) {
                // Frame images go through loadFrame rather than reloadImages, one call per
                // category.
                downloader.loadFrame((String) frameCategories.get(i), new FrameImageCallback(this, frameCount));

            }
        }
    }

    /**
     * Trusts the stored flag when it is set; otherwise every category must have 'thum.png' cached
     * under 'light_', and only then is the flag stored so that later calls skip the scan.
     */
    public boolean isLightThumbsCached() {
        boolean result = true;

        String name = "light_thumb";

        result = isMarkedSaved(name);

        if (!result) {

            String category;

            int thumbCount = lightCategories.size();

            for (int i = 0; i < thumbCount; i++) {
                category = (String) lightCategories.get(i);

                if (!localCache.isCached("light_", category, "thum.png")) {
                    return false;
                }
            }

            result = true;
            markSaved(name);
        } else {
            AppLog.debug("ライトサムネは全て保存" + result);
        }

        return result;
    }

    public boolean isLightImagesCached() {
        boolean result = true;

        String name = "light_image";

        result = isMarkedSaved(name);

        if (!result) {

            String category;
            String url;

            int lightCount = lightCategories.size();

            for (int i = 0; i < lightCount; i++) {
                category = (String) lightCategories.get(i);
                String filename = null;

                try {
                    // Light image file names come from each category's 'url' field in light.data,
                    // reduced by fileNameOf.
                    url = (indexJson.getJSONObject("light").getJSONObject("data").getJSONObject(category)).getString("url");
                    filename = fileNameOf(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!localCache.isCached("light_", category, filename)) {
                    return false;
                }
            }

            result = true;
            markSaved(name);
        } else {
            AppLog.debug("ライトイメージは全て保存" + result);
        }

        return result;
    }

    /**
     * Same check as isLightThumbsCached, with the 'frame_' prefix and the 'frame_thumb' flag.
     */
    public boolean isFrameThumbsCached() {
        boolean result = true;
        String name = "frame_thumb";

        result = isMarkedSaved(name);

        if (!result) {
            String category;

            int thumbCount = frameCategories.size();

            for (int i = 0; i < thumbCount; i++) {
                category = (String) frameCategories.get(i);

                if (!localCache.isCached("frame_", category, "thum.png")) {
                    return false;
                }
            }

            result = true;
            markSaved(name);
        } else {
            AppLog.debug("フレームサムネは全て保存" + result);
        }

        return result;
    }

    /**
     * A frame's top, bottom and side parts are checked only when their field holds a value other
     * than the text 'null'; the cached part files are named 'top', 'bottom' and 'side'.
     */
    public boolean isFrameImagesCached() {
        boolean result = true;
        String name = "frame_image";

        result = isMarkedSaved(name);

        if (!result) {
            String category;
            JSONObject data = null;

            try {
                data = indexJson.getJSONObject("frame");
                data = data.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int frameCount = frameCategories.size();

            for (int i = 0; i < frameCount; i++) {
                category = (String) frameCategories.get(i);

                boolean top = false;
                boolean bottom = false;
                boolean side = false;

                // All three fields are read before any flag is set, so if one field is missing,
                // the exception leaves all three flags false and that category counts as present.
                try {
                    String url1 = data.getJSONObject(category).getString("top");
                    String url2 = data.getJSONObject(category).getString("bottom");
                    String url3 = data.getJSONObject(category).getString("side");

                    if (url1 != null && !url1.equals("null")) {
                        top = true;
                    } else {
                        top = false;
                    }

                    if (url2 != null && !url2.equals("null")) {
                        bottom = true;
                    } else {
                        bottom = false;
                    }

                    if (url3 != null && !url3.equals("null")) {
                        side = true;
                    } else {
                        side = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (top) {
                    if (!localCache.isCached("frame_", category, "top")) {
                        return false;
                    }
                }

                if (bottom) {
                    if (!localCache.isCached("frame_", category, "bottom")) {
                        return false;
                    }
                }

                if (side) {
                    if (!localCache.isCached("frame_", category, "side")) {
                        return false;
                    }
                }
            }

            result = true;

            markSaved(name);
        } else {
            AppLog.debug("フレームサムネは全て保存" + result);
        }

        return result;
    }

    /**
     * File names come from each stamp category's 'thum' entries in stamp.data; the first missing
     * file ends the check with false.
     */
    public boolean isStampThumbsCached() {
        boolean result = true;
        String name = "stamp_thumb";

        result = isMarkedSaved(name);

        if (!result) {
            String category;

            int stampCount = stampCategories.size();

            for (int i = 0; i < stampCount; i++) {
                category = (String) stampCategories.get(i);

                result = checkFilesExist(stampData, category, "thum", "stamp_");

                if (!result) {
                    return result;
                }

            }

            result = true;
            markSaved(name);
        } else {
            AppLog.debug("スタンプサムネは全て保存" + result);
        }

        return result;
    }

    /**
     * Same as isStampThumbsCached for full images, using the 'url' entries, the 'stp_l_' prefix
     * and the 'stamp_image' flag.
     */
    public boolean isStampImagesCached() {
        boolean result = true;
        String name = "stamp_image";

        result = isMarkedSaved(name);

        if (!result) {
            String category;

            int stampCount = stampCategories.size();

            for (int i = 0; i < stampCount; i++) {
                category = (String) stampCategories.get(i);

                result = checkFilesExist(stampData, category, "url", "stp_l_");

                if (!result) {
                    return result;
                }
            }

            result = true;
            markSaved(name);
        } else {
            AppLog.debug("スタンプイメージは全て保存" + result);
        }

        return result;
    }

}
