/*
 * Parses a purchase from JSON in two shapes. The constructor that takes one argument reads the
 * purchase server's keys and fixes the type to inapp. The others read Play's purchase fields and
 * take the item type from the caller. Missing fields become empty strings or zero through the opt
 * getters; only malformed JSON throws.
 */
package com.elverio.asobo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Represents an in-app billing purchase.
 *
 */
public class Purchase {

	String type;
	String seqId;
	String orderId;
	String packageName;
	String productId;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String token;
	String signature;
	String originalJson;

	/**
	 * Reads product_id, p_token and seq_id. The token falls back to purchaseToken and then to an
	 * empty string. Order, package, time, state and signature are left unset.
	 */
	public Purchase(String originalJson) throws JSONException {
		this.type = "inapp";
		this.originalJson = originalJson;
		JSONObject o = new JSONObject(this.originalJson);
		this.productId = o.optString("product_id");
		this.token = o.optString("p_token", o.optString("purchaseToken"));
		this.seqId = o.optString("seq_id");
	}
	
	/**
	 * The token falls back from token to purchaseToken and then to an empty string. The signature
	 * is read from the JSON itself.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		this.type = itemType;
		this.originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(this.originalJson);
		this.orderId = o.optString("orderId");
		this.packageName = o.optString("packageName");
		this.productId = o.optString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
		this.purchaseState = o.optInt("purchaseState");
		this.developerPayload = o.optString("developerPayload");
		this.token = o.optString("token", o.optString("purchaseToken"));
		this.signature = o.optString("signature");
	}
	
	/**
	 * Parses the same way as the two-argument form, but takes the signature from the separate
	 * argument instead of from the JSON.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.type = itemType;
		this.originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(this.originalJson);
		this.orderId = o.optString("orderId");
		this.packageName = o.optString("packageName");
		this.productId = o.optString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
		this.purchaseState = o.optInt("purchaseState");
		this.developerPayload = o.optString("developerPayload");
		this.token = o.optString("token", o.optString("purchaseToken"));
		this.signature = signature;
	}

	public String getItemType() { return type; }
	public String getProductId() { return productId; }
	public String getToken() { return token; }
	public String getSeqId() { return seqId; }
	
	@Override
	public String toString() {
		return "PurchaseInfo(type:" + type + "):" + originalJson;
	}
}
