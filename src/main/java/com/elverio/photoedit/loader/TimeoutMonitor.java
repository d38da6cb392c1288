package com.elverio.photoedit.loader;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * このタスク起動後 指定時間経過したら通信を強制終了する。
 */
public class TimeoutMonitor implements Runnable {

    /**
     * Only used to call the static sleep, so the sleep always pauses the thread running this task,
     * not this thread.
     */
    Thread thread;

    // 対象のURL接続
    URLConnection connection;

    // 強制終了までの待ち時間(ミリ秒)
    int timeoutMillis;

    public TimeoutMonitor(Thread t,URLConnection conn,int timeout) {
        thread=t;
        connection=conn;
        timeoutMillis=timeout;
    }

    /**
     * Sleeps for the timeout, then logs and disconnects; an interrupt (the upload has ended)
     * cancels the timeout.
     */
    public void run() {
        // 指定した時間だけ待つ
        try {
            // A timeout of 0 disconnects at once. A negative one makes sleep throw
            // IllegalArgumentException, which is not caught here.
            thread.sleep(timeoutMillis);
        } catch (InterruptedException e1) {
            return;
        }
        Map<String,Object> errParams = new HashMap<String,Object>();
        errParams.put("強制タイムアウト",true);
        // The event is logged before the disconnect, so it is logged even if the disconnect
        // throws.
        AnalyticsLogger.logEventCycle40("photoedit_upload_force_timeout",errParams);
        // タイムアウト発動
        AppLog.debug("画像アップロード強制タイムアウト"+timeoutMillis);
        // The cast assumes an HTTP connection; any other URLConnection type would throw
        // ClassCastException here.
        if (connection != null) {
            // URL接続をここで強制終了
            ((HttpURLConnection)connection).disconnect();
        }
    }
}
