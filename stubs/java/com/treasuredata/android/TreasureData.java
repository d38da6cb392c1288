// Stand-in for the Treasure Data Android SDK's client (com.treasuredata.android.TreasureData; the
// pre-1.0 SDK the project calls is not served by any registry). Written from the project's calls:
// it keeps every event it is given, and their upload, in memory, so that a run or a test can read
// them (getEvents, getUploadedEvents). Nothing is sent over the network.
package com.treasuredata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TreasureData {

    /** One event as it was added: database, table and the record with any appended fields. */
    public static final class Event {
        public final String database;
        public final String table;
        public final Map<String, Object> record;

        Event(String database, String table, Map<String, Object> record) {
            this.database = database;
            this.table = table;
            this.record = Collections.unmodifiableMap(record);
        }
    }

    private static final String PREFS_NAME = "td_standin";
    private static final String KEY_FIRST_RUN = "first_run";

    private static TreasureData sharedInstance;

    private final List<Event> events = new ArrayList<Event>();
    private final List<Event> uploaded = new ArrayList<Event>();
    private final String uuid = UUID.randomUUID().toString();
    private boolean appendUniqId;
    private boolean appendModelInformation;

    private TreasureData() {
    }

    /** Nothing is sent, so the endpoint is not kept. */
    public static void initializeApiEndpoint(String endpoint) {
    }

    /** Nothing is sent, so the key is not kept. */
    public static void initializeDefaultApiKey(String apiKey) {
    }

    public static synchronized void initializeSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TreasureData();
        }
    }

    public static synchronized TreasureData sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TreasureData();
        }
        return sharedInstance;
    }

    public void enableAutoAppendUniqId() {
        appendUniqId = true;
    }

    public void enableAutoAppendModelInformation() {
        appendModelInformation = true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstRun(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public void clearFirstRun(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_RUN, false).commit();
    }

    public void addEvent(String database, String table, Map<String, Object> record) {
        Map<String, Object> copy = new HashMap<String, Object>();
        if (record != null) {
            copy.putAll(record);
        }
        if (appendUniqId) {
            copy.put("td_uuid", uuid);
        }
        if (appendModelInformation) {
            copy.put("td_model", Build.MODEL);
        }
        synchronized (this) {
            events.add(new Event(database, table, copy));
        }
    }

    public void addEventWithCallback(String database, String table, Map<String, Object> record, TDCallback callback) {
        addEvent(database, table, record);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Moves every event added so far to the uploaded list. */
    public synchronized void uploadEvents() {
        uploaded.addAll(events);
        events.clear();
    }

    /** Events added and not yet uploaded. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    /** Events that uploadEvents has sent. */
    public synchronized List<Event> getUploadedEvents() {
        return new ArrayList<Event>(uploaded);
    }
}
