/*
 * Fetches a GCM registration token for the owning PushRegistrar in the background and retries with
 * growing waits. On success it stores the token, app version and date in the owner's prefs and
 * sends the owner's parameters to the server. It shares the owner's gcm client, and when it
 * finishes it clears the owner's registerTask.
 */
package com.elverio.asobo.push;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.util.HashMap;
import java.util.Map;

// Asyncにするためのクラス
class PushRegisterTask extends AsyncTask<Void, Void, Void> {

	final PushRegistrar owner;
	final int maxRetries;
	
	PushRegisterTask(PushRegistrar owner, int maxRetries) {
		this.owner = owner;
		this.maxRetries = maxRetries;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String regid = null;
		boolean retrying = true;
		int tryCount = 0;
		int interval = 0;	// msec
		Map<String, Object> logParams = new HashMap<String, Object>();

		// Reuses the owner's client if one is set; that same instance is closed after the loop.
		if (owner.gcm == null) {
			owner.gcm = GoogleCloudMessaging.getInstance(owner.context);
		}

		while(retrying) {
			++tryCount;
			logParams.put("try_count", tryCount);

			// 2回目以降は待ち時間を倍々に延ばす
			if (tryCount > 1) {
				// The wait before attempt n is 0 for the first attempt and 2^(n-2) seconds after
				// that, e.g. 1000, 2000 and 4000 ms for attempts 2, 3 and 4.
				interval = (int) Math.pow(2, (tryCount - 2)) * 1000;
			}
			try {
				AppLog.debug("@@@リトライ時間間隔：" + interval);
				// An interrupt is only recorded, and the attempt then goes ahead without waiting
				// out the rest of the sleep.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				logParams.put("exception", e.toString());
			}

			try {
				// If register throws, regid keeps its value, the exception is recorded and the
				// loop tries again.
				regid = owner.gcm.register("YOUR_GCM_SENDER_ID");

				if ( (tryCount - 1) > 0) {
					PushRegistrar.log((tryCount-1) + "回目、間隔" + interval + "："+regid);
				}
				AppLog.debug("@@@TOKEN："+regid);
				logParams.put("token", regid);
			} catch (Exception ex) {
				logParams.put("exception", ex.toString());
			}

			// 成功、もしくは、それ以上リトライしない場合、終了
			if ( (regid != null && regid.length() > 0) || (tryCount > maxRetries) ) {
				// With maxRetries 3 the loop makes at most four register calls, and a non-empty
				// token on any attempt ends it.
				retrying = false;
			}
		}

		if (owner.gcm != null) {
			owner.gcm.close();
		}

		// Null means no attempt returned a token (901) and an empty string means a token came back
		// empty (902); only a non-empty token is saved and sent.
		if (regid == null) {
			// 最終的にGCMサーバーへTOKEN登録できなかった
			AnalyticsLogger.logEventCycle30("push_request_result", logParams);
			AnalyticsLogger.logUnexpectedPush(logParams, 901);
		} else if (regid.length() <= 0) {
			// TOKENは返ったが空だった
			AnalyticsLogger.logEventCycle30("push_request_result", logParams);
			AnalyticsLogger.logUnexpectedPush(logParams, 902);
		} else {
			owner.prefs.putValue("regid", regid);
			owner.prefs.putValue("regappver", owner.deviceInfo.getAppVersion(false));
			owner.prefs.putValue("date", owner.getToday());
			AnalyticsLogger.logEventCycle30("push_request_result", logParams);
			owner.sendToServer( owner.buildParams());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onRegistrationDone(result);
	}

	protected void onRegistrationDone(Void result) {
		// Runs on the main thread after doInBackground and clears the owner's reference to this
		// finished task.
		owner.registerTask = null;
	}
}
