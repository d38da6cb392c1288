/*
 * Handles the fetched stamp JSON and logs analytics for each outcome. A null or "error" response
 * stops with code 501. "304" means no update: parsing and storage are skipped, but the method
 * still goes on to the download check. Any other text is parsed and validated, and a failure logs
 * 521 or 522 and stops. A valid JSON is stored in encrypted settings. The photoedit_get_json event
 * is logged exactly once on every path.
 */
package com.elverio.asobo.browser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.photoedit.loader.EncryptedSettings;
import com.elverio.photoedit.loader.PhotoEditLoader;
import com.elverio.photoedit.loader.StampDataValidator;
import com.elverio.photoedit.loader.UploadListener;
import com.elverio.util.AppLog;

/**
 * スタンプJSON取得後の処理
 */
class JsonResponseCallback implements UploadListener {

    final BrowserActivity activity;

    JsonResponseCallback(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        // Called first on every path, before the response is looked at.
        activity.getRequestedPermissions();
        Map<String, Object> params = new HashMap<String, Object>();
        if (response == null || response.equals("error")) {
            AppLog.debug("xxxxJSON\u53d6\u5f97\u30a8\u30e9\u30fc");
            AnalyticsLogger.logUnexpectedCycle50(params, 501);
            AnalyticsLogger.logEventCycle50("photoedit_get_json", params);
            return;
        }
        // Only the exact string "304" counts as no update; it is still recorded as json_result.
        if (response.equals("304")) {
            AppLog.debug("xxxxJSON\u66f4\u65b0\u7121\u3057");
            params.put("json_result", response);
        } else {
            // JSONテキスト全体を保存しておく
            params.put("json_result", response);
            // A null return is treated as a parse failure below.
            JSONObject jsonObj = activity.parseJson(response);
            AppLog.debug("xxxxJSON\u66f4\u65b0" + jsonObj);
            if (jsonObj == null) {
                AppLog.debug("xxxxJSON\u30d1\u30fc\u30b9\u30a8\u30e9\u30fc");
                AnalyticsLogger.logUnexpectedCycle50(params, 521);
                AnalyticsLogger.logEventCycle50("photoedit_get_json", params);
                return;
            }
            // Well-formed JSON can still be rejected here if its structure does not pass the
            // validator.
            StampDataValidator validator = new StampDataValidator(jsonObj);
            if (!validator.isValid()) {
                AppLog.debug("xxxxJSON\u696d\u52d9\u69cb\u9020\u30a8\u30e9\u30fc");
                AnalyticsLogger.logUnexpectedCycle50(params, 522);
                AnalyticsLogger.logEventCycle50("photoedit_get_json", params);
                return;
            }
            // Only now are the stored data and cached images reset, then replaced.
            EncryptedSettings secure = activity.createStampEditor();
            secure.putSecureString("stamp", response);
        }
        AnalyticsLogger.logEventCycle50("photoedit_get_json", params);
        // Reached only after "304" or after a valid JSON was stored, because every failure path
        // returned above.
        if (activity.photoLoader.needsDownload()) {
            // スタンプデータのダウンロードを開始
            activity.photoLoader.prepareDownload();
            PhotoEditLoader loader = PhotoEditLoader.getInstance(activity.activity, activity.photoLoader);
            loader.startLoading();
        }
    }
}
