/*
 * Handles the server's reply to the public key request sent by PurchaseStateChecker. It checks the
 * reply in order: present, non-empty, parsable with every required key, result code 100, and a key
 * hash that matches. Each failed check reports the params and logs an unexpected event with its
 * own code, from 225 to 230. Only a reply that passes every check stores the key under "pkey" and
 * starts billing in the activity.
 */
package com.elverio.asobo.billing;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.util.AppLog;
import com.elverio.util.JsonFieldParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PublicKeyResponseHandler implements ResultListener {

	final PurchaseStateChecker owner;
	PublicKeyResponseHandler(PurchaseStateChecker owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(LoadResult result) {
		Map<String, Object> params = new HashMap<>();
		// No result object at all; nothing further is sent.
		if (result == null) {
			params.put("http_result", "zzz");
			this.owner.reportResult(params);
			AnalyticsLogger.logUnexpected(params, 225);
		} else {
			String result_data = result.getResponseText();
			AppLog.debug(">>>> Receive: " + result_data);
			if (result_data == null || result_data.length() <= 0) {
				AppLog.error(">>> No Response <<<");	// さらなる通信もなし
				params.put("http_result", "zzz");
				this.owner.reportResult(params);
				AnalyticsLogger.logUnexpected(params, 226);
			} else {
				// This parse only feeds the log and analytics. Invalid JSON or a missing
				// dialog_msg just records the exception, and the required-key check below decides
				// the outcome.
				try {
					JSONObject jsonObj = new JSONObject(result_data);
					String dialogMsg = jsonObj.getString("dialog_msg");
					AppLog.debug("ダイアログ" + dialogMsg);
					params.put("http_result", jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
					params.put("exception", e.toString());
				}
				JsonFieldParser p = new JsonFieldParser(result_data, this.owner.requiredKeys);
				HashMap map = p.parseFields();
				// parseFields returns null when the text is not a JSON object or lacks any
				// required key. Past this check every required key is present, so the result code
				// lookup finds a value.
				if (map == null) {
					AppLog.error(">>> ERROR: mPkeyDataMap is NULL <<<");	// さらなる通信もなし
					this.owner.reportResult(params);
					AnalyticsLogger.logUnexpected(params, 227);
				} else if (map.isEmpty()) {
					AppLog.error(">>> No Map Data <<<");	// さらなる通信もなし
					this.owner.reportResult(params);
					AnalyticsLogger.logUnexpected(params, 228);
				} else if (((String) map.get(ApiUrls.RESULT_CODE_FIELD))
							.equals(String.valueOf(ApiUrls.CODE_100)) == false) {
					// サーバー側エラー
					AppLog.error(">>> ERROR: SV <<<"); // さらなる通信もなし
					this.owner.reportResult(params);
					AnalyticsLogger.logUnexpected(params, 229);
				} else {
					String p_key = (String)map.get(ApiUrls.PKEY_FIELD);
					String p_hash = (String)map.get(ApiUrls.PHASH_FIELD);
					// verifySignature needs both values to be non-empty and the hash to equal the
					// SHA-1 hex of the key.
					boolean verify_result = this.owner.verifySignature(p_key, p_hash);
					if (verify_result == false) {
						AppLog.error(">>> Verify Error <<<");
						this.owner.reportResult(params);
						AnalyticsLogger.logUnexpected(params, 230);	
					} else {
						// Stored before initBilling so that a later deployPublicKey finds the key
						// and does not ask the server again.
						this.owner.securePrefs.putValue("pkey", p_key);
						params.put("pkey", p_key);
						this.owner.reportResult(params);
						((BrowserActivity)this.owner.activity).initBilling(p_key);	
					}
				}
			}
		}
	}
	
}
