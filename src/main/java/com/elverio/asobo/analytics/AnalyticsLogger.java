/*
 * Static wrapper over the Treasure Data SDK that queues app events into the "app_log_android"
 * table of the "asobo" database. init must run first. It stores the context that buildEvent and
 * the activity-name lookups read, and it configures and creates the shared SDK instance. On first
 * run it also queues an "installed" event, whose callback clears the flag and uploads. Each log
 * method builds the common fields with buildEvent, adds type-specific fields such as act_cycle,
 * expected_code or activity, and queues the result with addEvent. flush uploads whatever is queued
 * on demand.
 */
package com.elverio.asobo.analytics;

import android.app.Activity;
import android.content.Context;

import com.treasuredata.android.TreasureData;
import com.elverio.util.AppLog;
import com.elverio.util.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsLogger {
    /**
     * Set only by init and null until then; it supplies the device info, the version code and the
     * activity name for every event.
     */
    static Context appContext;

    /**
     * Uploads everything queued so far; CrashReporter calls it just before handing a crash on.
     */
    public static void flush(){
        AppLog.debug("+++++ TD ログ転送 +++++");
        TreasureData.sharedInstance().uploadEvents();
    }

    public static void init(Activity activity){
        appContext = activity;
        // API接続設定
        TreasureData.initializeApiEndpoint("https://in.treasuredata.com");
        TreasureData.initializeDefaultApiKey("YOUR_TREASURE_DATA_API_KEY");
        TreasureData.initializeSharedInstance(appContext);
        // インスタンス生成
        TreasureData td = TreasureData.sharedInstance();
        // From here on the SDK appends a unique id and device model fields to each event.
        td.enableAutoAppendUniqId();
        td.enableAutoAppendModelInformation();
        // The install event is queued only on first run. Its callback clears the flag, so later
        // launches skip this block.
        if (td.isFirstRun(appContext)) {
            Map<String, Object> event = AnalyticsLogger.buildEvent("installed", null);
            td.addEventWithCallback(
                "asobo",
                "app_log_android",
                event,
                new AnalyticsCallback());
        }
    }
    /**
     * Plain event with no act_cycle tag; params, if given, go into event_val as JSON.
     */
    public static void logEvent(String event, Map params){
        Map<String, Object> logEvent = buildEvent(event, params);
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", logEvent);
    }
    /**
     * Queues an un_expected event carrying the given code and the activity name taken from the
     * stored context.
     */
    public static void logUnexpected(Map params,int unexpec_code){
        AppLog.debug(" As Not Expected");
        String[] actName=null;
        if(appContext != null){
            String tmpName = appContext.toString();
            // Activity名はパッケージ名以降の部分
            try {
                // The split leaves the text after the package prefix in element 1; for example,
                // "com.elverio.asobo.browser.MainActivity@1a2b" yields
                // ".browser.MainActivity@1a2b".
                actName = tmpName.split("com.elverio.asobo");
                AppLog.debug(" actName[0] = " + actName[0]);
                AppLog.debug(" actName[1] = " + actName[1]);

            }catch(Exception e){
                AppLog.debug(" Exception = " + e);
            }
        }
        Map<String, Object> unEvent = AnalyticsLogger.buildEvent("un_expected", params);
        // Stored as an Integer, unlike act_cycle, which is always a String.
        unEvent.put("expected_code" , unexpec_code);
        if (actName != null) {
            if (actName[1] != null) {
                unEvent.put("activity", actName[1]);
            }
        }
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", unEvent);
    }
    /**
     * Queues a state_changed event tagged with the given lifecycle code; CrashReporter uses code
     * "99" together with a stack trace.
     */
    public static void logStateChanged(Map params,String act_cycle){
        AppLog.debug(" @@ TD2 @@  + " + act_cycle + " m_pContext = " + appContext);
        String[] actName=null;
        if(appContext != null){
            String tmpName = appContext.toString();
            AppLog.debug("@@ =" + tmpName);
            try {
                // Same activity-name extraction as in logUnexpected.
                actName = tmpName.split("com.elverio.asobo");
                AppLog.debug("@@ actName[0] = " + actName[0]);
                AppLog.debug("@@ actName[1] = " + actName[1]);

            }catch(Exception e){
                AppLog.debug(" Exception = " + e);
            }
        }

        Map<String, Object> stateChanged = AnalyticsLogger.buildEvent("state_changed", params);
	    stateChanged.put("act_cycle" , act_cycle);
        if (actName != null) {
            if (actName[1] != null) {
                stateChanged.put("activity", actName[1]);
            }
        }
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", stateChanged);

    }

    /**
     * Same as logEvent, but tags act_cycle "30"; logEventCycle20, logEventCycle40 and
     * logEventCycle50 differ only in that value.
     */
    public static void logEventCycle30(String event, Map params){
        Map<String, Object> logEvent = buildEvent(event, params);
        logEvent.put("act_cycle","30");
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", logEvent);
    }

    /**
     * Same as logUnexpected, but also tags act_cycle "30".
     */
    public static void logUnexpectedPush(Map params,int unexpec_code){

        AppLog.debug(" As Not Expected Push Log");
        String[] actName=null;
        if(appContext != null){
            String tmpName = appContext.toString();
            try {
                actName = tmpName.split("com.elverio.asobo");
                AppLog.debug(" actName[0] = " + actName[0]);
                AppLog.debug(" actName[1] = " + actName[1]);

            }catch(Exception e){
                AppLog.debug(" Exception = " + e);
            }
        }
        Map<String, Object> unEvent = AnalyticsLogger.buildEvent("un_expected", params);
        unEvent.put("expected_code" , unexpec_code);
        if (actName != null) {
            if (actName[1] != null) {
                unEvent.put("activity", actName[1]);
            }
        }
        unEvent.put("act_cycle","30");
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", unEvent);
    }

    public static void logEventCycle20(String event, Map params){
        Map<String, Object> logEvent = buildEvent(event, params);
        logEvent.put("act_cycle", "20");
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", logEvent);
    }

    /**
     * Same as logUnexpected without the leading debug line, and tags act_cycle "50".
     */
    public static void logUnexpectedCycle50(Map params,int unexpec_code){
        String[] actName=null;
        if(appContext != null){
            String tmpName = appContext.toString();
            try {
                actName = tmpName.split("com.elverio.asobo");
                AppLog.debug(" actName[0] = " + actName[0]);
                AppLog.debug(" actName[1] = " + actName[1]);

            }catch(Exception e){
                AppLog.debug(" Exception = " + e);
            }
        }
        Map<String, Object> unEvent = AnalyticsLogger.buildEvent("un_expected", params);
        unEvent.put("expected_code" , unexpec_code);
        if (actName != null) {
            if (actName[1] != null) {
                unEvent.put("activity", actName[1]);
            }
        }
        unEvent.put("act_cycle","50");
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", unEvent);
    }

    public static void logEventCycle40(String event, Map params){
        Map<String, Object> logEvent = buildEvent(event, params);
        logEvent.put("act_cycle", "40");
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", logEvent);
    }

    public static void logEventCycle50(String event, Map params){
        Map<String, Object> logEvent = buildEvent(event, params);
        logEvent.put("act_cycle", "50");
        TreasureData.sharedInstance().addEvent("asobo", "app_log_android", logEvent);
    }


    // 共通の送信項目を組み立てる
    public static Map buildEvent(String event, Map params){
        // time stays null if formatting throws, and log_time is then stored as null.
        String time = null;
        // The four S letters pad milliseconds to four digits, so 45 ms prints as 0045.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSSS", Locale.getDefault());
        try {
            time = sdf.format(new Date());
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        // アプリのバージョンコード
        int mVersionCode = 0;
        // Stays 0 if the lookup throws, including when init has not run and appContext is null.
        try {
            mVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
        // The version code is sent as a decimal string, for example 0 becomes "0".
        String ver = String.format("%d", mVersionCode);

        Map<String, Object> eventMap = new HashMap<>();
        // Without a context, none of the common fields are added, not even event; the map then
        // holds only event_val, and only when params are given.
        if (appContext != null) {

            // 端末情報
            DeviceInfo devInfo = new DeviceInfo(appContext);

            // The device, Android, serial and MAC identifiers all come from DeviceInfo for the
            // stored context.
            eventMap.put("d_id", devInfo.getDeviceId());
            eventMap.put("a_id", devInfo.getAndroidId());
            eventMap.put("ds_id", devInfo.getSerial());
            eventMap.put("macadrs", devInfo.getMacAddress2());
            eventMap.put("log_time", time);
            eventMap.put("app_ver", ver);
            eventMap.put("event", event);
        }

        // paramsはJSON文字列にして送る
        if(params != null) {
            // The whole params map is serialized into one JSON string under event_val; if
            // serialization throws, event_val is left out.
            String json = null;
            try {
                json = new JSONObject(params).toString();
            } catch (Exception e) {
                AppLog.errorWithThrowable("JSON作る時に例外発生: " + e.getMessage(), e);
            }
            if(json != null) {
                eventMap.put("event_val", json);
            }
        }

        return eventMap;
    }
}
