package com.elverio.asobo.acosys.activity;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A watchdog run on its own thread. After sleeping it logs and disconnects; an interrupt (the
 * upload has ended) cancels it.
 */
public class ForceTimeoutTask implements Runnable {

	/**
	 * Stored but never used in the code shown; only the connection is acted on.
	 */
	Thread target;
	int timeoutMillis = 0;
	URLConnection connection = null;

	public ForceTimeoutTask(Thread target, URLConnection connection, int time) {
		super();
		this.target = target;
		this.connection = connection;
		timeoutMillis = time;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeoutMillis);
		} catch (InterruptedException ignore) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("強制タイムアウト", true);
		AnalyticsLogger.logEventCycle40("media_upload_force_timeout", params);
		AppLog.debug("画像アップロード強制タイムアウト" + timeoutMillis);
		// The cast assumes an HttpURLConnection; any other URLConnection type would throw
		// ClassCastException on this thread.
		if (connection != null) {
			((HttpURLConnection)connection).disconnect();
		}
	}
}
