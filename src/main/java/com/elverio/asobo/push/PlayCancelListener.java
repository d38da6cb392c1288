/*
 * Handles a dialog cancel by writing an error log and sending the "push_check_play_service"
 * analytics event with the parameter map given at construction.
 */
package com.elverio.asobo.push;

import android.content.DialogInterface;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.util.Map;

class PlayCancelListener implements DialogInterface.OnCancelListener {

	final PushRegistrar owner;
	final Map params;

	PlayCancelListener(PushRegistrar owner, Map params) {
		this.owner = owner;
		this.params = params;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		AppLog.error("****** PLAYのバージョンアップをキャンセルされた");
		AnalyticsLogger.logEvent("push_check_play_service", params);
	}
}
