package com.elverio.asobo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Client of the In-app Billing v3 service of Google Play: setup (bind), inventory query, purchase
 * flow, consumption and dispose. The result of the purchase flow is handled by the activity
 * (onActivityResult), not here.
 *
 */
public class BillingHelper {

	/**
	 * All queries, purchases and consumes use this type only.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	Context context;
	IInAppBillingService service;
	boolean version3Supported;

	String publicKey;
	BillingServiceConnection connection;
	/**
	 * True only after bindService succeeded. dispose unbinds only then.
	 */
	boolean bound = false;

	boolean debugLog = false;
	String debugTag = "BillingHelper";

	public BillingHelper(Context ctx, String base64PublicKey) {
		this.context = ctx;
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		this.debugLog = enable;
		this.debugTag = tag;
	}

	public void setDebugLogging(boolean enable) {
		this.debugLog = enable;
	}

	// 開発者用ログ (enableDebugLogging で ON)
	private void trace(String msg) {
		if (debugLog) {
			Log.d(debugTag, msg);
		}
	}

	/**
	 * Binds the billing service of the Play Store. The listener gets the result of
	 * isBillingSupported (BillingServiceConnection), or 3 when nothing can be bound.
	 */
	public void startSetup(BillingListener listener) {
		trace(">>> 課金サービスへ接続");
		connection = new BillingServiceConnection(this, listener);
		// setPackage makes the intent explicit. Implicit service intents are rejected from Android
		// 5.0.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		if (!bound) {
			AppLog.error(">>> IInAppBillingService に Bind できない");
			if (listener != null) {
				// On failure the listener gets code 3 here, on the calling thread.
				listener.onResult(new BillingResult(3, "課金サービスを利用できない端末です。"));
			}
		}
	}

	public void dispose() {
		trace(">>> 課金サービスから切断");
		// unbindService throws IllegalArgumentException for a connection that is not bound, hence
		// the bound check.
		if (bound && connection != null && context != null) {
			context.unbindService(connection);
		}
		bound = false;
		connection = null;
		// Afterwards queries and consumes fail in checkService with code 3.
		service = null;
	}

	/**
	 * Called by the worker tasks when they are done. Play's service takes calls from several
	 * threads, so operations may overlap (a purchase link tapped during the start-up inventory
	 * check); nothing is locked, the end is only logged.
	 */
	void endAsyncOperation() {
		trace(">>> 別スレッドの処理: 終了");
	}

	private void checkService(String operation) throws IabException {
		if (service == null) {
			throw new IabException(3, "課金サービスに未接続: " + operation);
		}
	}

	// RESPONSE_CODE は Integer でも Long でも来る。無ければ OK
	private static int getResponseCode(Bundle b) {
		Object code = b.get("RESPONSE_CODE");
		if (code == null) {
			return 0;
		}
		// A missing code counts as OK, but a value that is not a Number counts as a bad response
		// (-1002).
		return (code instanceof Number) ? ((Number) code).intValue() : -1002;
	}

	// ------------------------------------------------------------------ inventory

	public void queryInventoryAsync(InventoryListener listener) {
		trace(">>> 別スレッドの処理: 購入済みアイテムの確認");
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one.
		new Thread(new QueryInventoryTask(this, true, null, new Handler(), listener)).start();
	}

	public void queryInventory(InventoryListener listener) {
		queryInventoryAsync(listener);
	}

	/**
	 * Owned items (getPurchases) and, when asked, the details of them and of skuList
	 * (getSkuDetails). Runs on the calling thread.
	 */
	Inventory queryInventory(boolean includeDetails, List skuList) throws IabException {
		checkService("queryInventory");
		Inventory inv = new Inventory();
		int r;
		try {
			// A failed getPurchases stops here, before any details are asked for.
			r = queryPurchases(inv);
			if (r != 0) {
				throw new IabException(r, "購入済みアイテムの取得に失敗");
			}
			r = includeDetails ? querySkuDetails(inv, skuList) : 0;
		} catch (RemoteException e) {
			// Remote failures map to -1001 and unparsable JSON to -1002.
			throw new IabException(-1001, "在庫の取得中に RemoteException", e);
		} catch (JSONException e) {
			throw new IabException(-1002, "在庫の応答をパースできない", e);
		}
		if (r != 0) {
			throw new IabException(r, "アイテム情報の取得に失敗");
		}
		return inv;
	}

	/**
	 * Adds the owned purchases whose signature matches the public key; returns Play's response
	 * code, or -1002 when the lists are missing.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException, IabException {
		String token = null;
		while (true) {
			// 3 is the billing API version. A null token asks for the first page.
			Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, token);
			int response = getResponseCode(owned);
			trace("getPurchases: " + response);
			if (response != 0) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (dataList == null || signatureList == null) {
				return -1002;
			}
			for (int i = 0; i < dataList.size(); i++) {
				// Data and signatures are paired by position, so both lists must be the same
				// length.
				if (isSigned(dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
				} else {
					// A purchase that fails the check is left out of the inventory and only
					// logged.
					AppLog.error(">>> 署名の検証に失敗した購入: " + dataList.get(i));
				}
			}
			// 続きがあれば次のページ
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
			if (token == null || token.length() == 0) {
				// An empty token also ends the paging.
				return 0;
			}
		}
	}

	private boolean isSigned(String data, String signature) throws IabException {
		try {
			return PurchaseVerifier.verifyPurchase(publicKey, data, signature);
		} catch (IllegalArgumentException e) {
			// A bad key aborts the whole query with -1003, not just this purchase.
			throw new IabException(-1003, "公開鍵が不正", e);
		}
	}

	/**
	 * Details of the owned items and of skuList; returns Play's response code, or -1002 when the
	 * list is missing.
	 */
	private int querySkuDetails(Inventory inv, List skuList) throws RemoteException, JSONException {
		ArrayList<String> ids = new ArrayList<String>(inv.getSkusByType(ITEM_TYPE_INAPP));
		if (skuList != null) {
			// removeAll then addAll keeps each id once. Example: owned [a, b] with skuList [b, c]
			// gives [a, b, c].
			ids.removeAll(skuList);
			ids.addAll(skuList);
		}
		if (ids.size() == 0) {
			// With no ids there is no remote call at all.
			return 0;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", ids);
		Bundle answer = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(answer);
		ArrayList<String> detailsList = answer.getStringArrayList("DETAILS_LIST");
		if (detailsList == null) {
			// When the list is missing, Play's error code is returned if there is one, otherwise
			// -1002.
			return response != 0 ? response : -1002;
		}
		for (String json : detailsList) {
			inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
		}
		return 0;
	}

	/**
	 * Looks for owned purchases that the server has not finished. With none, returns 1 (the caller
	 * then asks for a new sequence); otherwise sends them to the server as history
	 * (BrowserActivity.sendPlayHistory) and returns 0.
	 */
	public int checkHistory() throws IabException {
		Inventory inv = queryInventory(false, null);
		// Only signed purchases count here, since unsigned ones never enter the inventory.
		if (inv.purchaseMap.isEmpty()) {
			trace("checkHistory: 購入済みアイテムなし");
			return 1;
		}
		String history;
		try {
			JSONArray historyArray = new JSONArray();
			for (Iterator i = inv.purchaseMap.values().iterator(); i.hasNext();) {
				Purchase p = (Purchase) i.next();
				JSONObject item = new JSONObject();
				// Each entry pairs a purchase's original JSON with its signature.
				item.put(ApiUrls.UR_PARAM_LOG_PURCHASE_DETAIL, p.originalJson);
				item.put(ApiUrls.UR_PARAM_LOG_PURCHASE_SIGNATURE, p.signature);
				historyArray.put(item);
			}
			JSONObject json = new JSONObject();
			json.put(ApiUrls.UR_PARAM_PURCHASE_HISTORY, historyArray);
			history = json.toString();
		} catch (JSONException e) {
			throw new IabException(-1002, "履歴の JSON を作れない", e);
		}
		((BrowserActivity) context).sendPlayHistory(history);
		return 0;
	}

	// ------------------------------------------------------------------ purchase

	/**
	 * Opens the purchase screen of Play for sku. The screen's result comes back to act's
	 * onActivityResult with requestCode. A refusal by Play (e.g. 7: already owned) goes to
	 * listener at once.
	 * 
	 * @param payload developer payload (the server's sequence id)
	 * @param extra the server's public key, for the log only
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseCallback listener,
			String payload, String extra) {
		trace(">>> 購入画面: " + sku + " / payload: " + payload + " / key: " + extra);
		try {
			// Needs a bound service: this path does not go through checkService.
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = getResponseCode(buy);
			if (response == 0) {
				PendingIntent screen = buy.getParcelable("BUY_INTENT");
				// The listener is not called on this path. The screen's result reaches
				// act.onActivityResult with requestCode.
				act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			AppLog.error(">>> getBuyIntent: " + response);
			if (listener != null) {
				// Play's own code (e.g. 7, already owned) is passed on unchanged.
				listener.onPurchaseFinished(new BillingResult(response, "購入画面を開けない"), null);
			}
		} catch (IntentSender.SendIntentException e) {
			AppLog.errorWithThrowable("!!! 購入画面の Intent を送れない", e);
			if (listener != null) {
				listener.onPurchaseFinished(new BillingResult(-1004, "購入画面の Intent を送れない"), null);
			}
		} catch (RemoteException e) {
			AppLog.errorWithThrowable("!!! getBuyIntent で RemoteException", e);
			if (listener != null) {
				listener.onPurchaseFinished(new BillingResult(-1001, "購入画面の取得中に RemoteException"), null);
			}
		}
	}

	// ------------------------------------------------------------------ consume

	public void consume(int requestCode, Purchase purchase, ConsumeFinishedListener listener) {
		List purchases = new ArrayList();
		purchases.add(purchase);
		// A single purchase gets the single listener and no history listener.
		startConsume(purchases, requestCode, listener, null);
	}

	public void consumeAsync(int requestCode, Purchase purchase, ConsumeFinishedListener listener) {
		consume(requestCode, purchase, listener);
	}

	public void consumePurchases(int requestCode, List<Purchase> purchases, HistoryListener listener) {
		startConsume(purchases, requestCode, null, listener);
	}

	private void startConsume(List purchases, int requestCode, ConsumeFinishedListener singleListener,
			HistoryListener multiListener) {
		trace(">>> 別スレッドの処理: 消費 " + purchases.size() + "件");
		// new Handler() here too needs the calling thread to have a Looper.
		new Thread(new ConsumeTask(this, purchases, requestCode, singleListener, new Handler(), multiListener)).start();
	}

	/**
	 * Consumes one purchase on Play (runs on the calling thread).
	 */
	void consume(Purchase purchase) throws IabException {
		checkService("consume");
		String token = purchase.getToken();
		String sku = purchase.getProductId();
		// A missing token fails with -1007 before any remote call.
		if (token == null || token.length() == 0) {
			throw new IabException(-1007, "token がない SKU: " + sku);
		}
		try {
			trace(">>> 消費: " + sku + " / token: " + token);
			int response = service.consumePurchase(3, context.getPackageName(), token);
			// Play's non-zero code becomes the exception's code.
			if (response != 0) {
				throw new IabException(response, "消費に失敗 SKU: " + sku);
			}
		} catch (RemoteException e) {
			throw new IabException(-1001, "消費中に RemoteException SKU: " + sku, e);
		}
	}

}
