/*
 * Reacts to the binding of the Play in-app billing service. On connect it stores the service
 * interface in the helper, checks that billing API version 3 supports in-app items for this
 * package, and reports the outcome to the listener and to analytics. On disconnect it clears the
 * helper's service reference and logs the event.
 */
package com.elverio.asobo.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Connection to the In-app Billing Service on Google Play.
 * 
 *
 */
class BillingServiceConnection implements ServiceConnection {

	final BillingHelper helper;
	final BillingListener listener;

	BillingServiceConnection(BillingHelper helper, BillingListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		AppLog.debug(">>> IInAppBillingService に Connect");
		Map<String, Object> params = new HashMap<>();
		params.put("iab_service_connection", "connect");
		// Stored before the support check so the helper holds the service afterwards.
		// version3Supported stays false unless the check returns 0.
		helper.service = IInAppBillingService.Stub.asInterface(service);
		String packageName = helper.context.getPackageName();
		try {
			AppLog.debug(">>> IABver3サポート確認: 開始");
			// A response of 0 means supported. Any other code is passed to the listener unchanged
			// as the result code, and setup process 3 is logged.
			int response = helper.service.isBillingSupported(3, packageName, "inapp");
			if (response != 0) {
				if (listener != null) {
					listener.onResult(new BillingResult(response, "ご利用の端末の Playストア はExampleAppが対応していないバージョンです。"));
				}
				params.put("iab_setup_process", 3);
				AnalyticsLogger.logEventCycle20("iab_helper_setup", params);
				return;
			}
			AppLog.debug(">>> ver3 サポート: 対応している" + " / packageName: " + packageName);
			helper.version3Supported = true;
		} catch (RemoteException e) {
			AppLog.errorWithThrowable("!!! 例外発生 !!!", e);
			e.printStackTrace();
			// The code -1001 matches the entry in ResultMessages.ERROR_MESSAGES for a
			// RemoteException during initialization.
			if (listener != null) {
				listener.onResult(
						new BillingResult(-1001, "課金システム設定中に RemoteException が発生した。"));
				params.put("iab_setup_process", 6);
				params.put("exception", e.toString());
			}
			AnalyticsLogger.logEventCycle20("iab_helper_setup", params);
			return;
		}
		// Success is reported with code 0. The analytics event is logged on every path, but the
		// setup process field is added here only when a listener exists.
		if (listener != null) {
			params.put("iab_setup_process", 0);
			listener.onResult(new BillingResult(0, "課金システム設定: 成功"));
		}
		AnalyticsLogger.logEventCycle20("iab_helper_setup", params);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		AppLog.error(">>> IInAppBillingService を Disconnectした。");
		// Cleared so the helper no longer holds the interface of the disconnected binder.
		helper.service = null;
		Map<String, Object> params = new HashMap<>();
		params.put("iab_service_connection", "disconnect");
		AnalyticsLogger.logEventCycle20("iab_helper_setup", params);
	}
	
}
