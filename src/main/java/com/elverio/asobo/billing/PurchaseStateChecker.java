/*
 * Makes sure billing starts with a public key. deployPublicKey uses a key kept in encrypted
 * preferences; otherwise it asks the purchase server, and PublicKeyResponseHandler verifies,
 * stores and deploys the returned key. The activity must be a BrowserActivity, because both paths
 * cast it to call initBilling. The handler reaches back into this object for the preferences, the
 * required response keys, verifySignature and reportResult.
 */
package com.elverio.asobo.billing;

import android.app.Activity;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.acosys.text.Utils;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;
import com.elverio.util.Prefs;

import java.util.HashMap;
import java.util.Map;

public class PurchaseStateChecker {

	Activity activity;
	Prefs securePrefs;
	String[] requiredKeys;

	public PurchaseStateChecker(Activity activity) {
		this.activity = activity;
		if (this.securePrefs == null) {
			this.securePrefs = new Prefs(this.activity);
		}
		// Every one of these keys must be in the public key response, or JsonFieldParser returns
		// null.
		this.requiredKeys = new String[] { 
				ApiUrls.EVENT_FIELD, 
				ApiUrls.PKEY_FIELD, 
				ApiUrls.PHASH_FIELD,
				ApiUrls.RESULT_CODE_FIELD
		};
	}
	
	final void reportResult(Map<String, Object> params) {
		AnalyticsLogger.logEventCycle20("iab_pubkey_result", params);	
	}

	/**
	 * Posts f_id from preferences and event STEP_5 (5) to the pkey script, choosing the test or
	 * production host from the endpoint limit. The same values go into the analytics params. The
	 * reply arrives asynchronously at PublicKeyResponseHandler.
	 */
	private void fetchPublicKeyFromServer() {
		AppLog.debug(">>>>> Public Key - サーバーから取得: 開始");
		ServerEndpoints ep = new ServerEndpoints();
		String url = new ApiUrls(ep.getLimit()).getPkeyUrl();
		AppGlobal app = (AppGlobal) this.activity.getApplication();
		ApiLoader apiLoader = new ApiLoader(app, 529);
		Map<String, Object> params = new HashMap<>();
		apiLoader.addPostParam("f_id", this.securePrefs.getValue("f_id"));
		params.put("f_id", this.securePrefs.getValue("f_id"));
		Map<String, String> body = new HashMap<>();
		body.put(ApiUrls.KEY_EVENT, Integer.toString(ApiUrls.STEP_5));
		for (Map.Entry entry : body.entrySet()) {
			AppLog.debug("POST --- BODY - KEY:" + (String)entry.getKey() + " / VAL:" + (String)entry.getValue());
			apiLoader.addPostParam((String)entry.getKey(), (String)entry.getValue());
			params.put((String)entry.getKey(), (String)entry.getValue());
		}
		AnalyticsLogger.logEventCycle20("iab_pubkey_request", params);
		ResultListener listener = new PublicKeyResponseHandler(this);
		apiLoader.loadDefault(url, listener);		
	}

	/**
	 * An empty stored key writes "zzz" and then asks the server. A stored "zzz" also leads to a
	 * fetch, and it stays there until a fetch succeeds and overwrites it. Any other stored value
	 * goes straight to initBilling.
	 */
	public void deployPublicKey() {
		AppLog.debug(">>> PublicKey - Deploy: Start");
		String p_key = this.securePrefs.getValue("pkey");
		AppLog.debug(">>> PublicKey - p_key:" + p_key);
		if (p_key == null || p_key.length() <= 0) {
			this.securePrefs.putValue("pkey", "zzz");
		}
		if (p_key == null || p_key.length() <= 0 || p_key.equals("zzz")) {
			this.fetchPublicKeyFromServer();
		} else {
			((BrowserActivity) this.activity).initBilling(p_key);
		}
	}

	/**
	 * Both values must be non-empty, and the hash must exactly equal what Utils.sha1Hex returns
	 * for the key text.
	 */
	boolean verifySignature(String p_key, String p_hash) {
		if (p_key == null || p_key.length() <= 0 || p_hash == null || p_hash.length() <= 0) {
			return false;
		}

		String sha1 = Utils.sha1Hex(p_key);
		if (!sha1.equals(p_hash)) {
			return false;
		}
		return true;
	}

}
