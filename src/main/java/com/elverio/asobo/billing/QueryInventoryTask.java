/*
 * Runs the helper's inventory query on a background thread, then ends the async operation and logs
 * analytics. It posts the result and the inventory to the listener through the handler by way of
 * InventoryNotifier.
 */
package com.elverio.asobo.billing;

import android.os.Handler;

import com.elverio.asobo.analytics.AnalyticsLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Task to queryInventory in asynchronous operation.
 *
 */
class QueryInventoryTask implements Runnable {

	final BillingHelper helper;
	final boolean includeDetails;
	final List skuList;
	final Handler handler;
	final InventoryListener listener;

	QueryInventoryTask(BillingHelper helper, boolean includeDetails, List skuList, Handler handler, InventoryListener listener) {
		this.helper = helper;
		this.includeDetails = includeDetails;
		this.skuList = skuList;
		this.handler = handler;
		this.listener = listener;
	}

	/**
	 * Runs in background thread.
	 */
	@Override
	public void run() {
        // Starts as success and is replaced only if the query throws. In that case inv stays null,
        // so the listener receives the error result with a null inventory.
        BillingResult result = new BillingResult(0, "課金アイテムリストの参照及びリフレッシュ: 成功");
        Inventory inv = null;
        Map<String, Object> params = new HashMap<>();
        params.put("playへの課金アイテムリスト参照", "終了");
        params.put("result", result);
    	try {
    		inv = helper.queryInventory(includeDetails, skuList);
    	}	catch (IabException ex) {
    		result = ex.getResult();
    		params.put("exception", ex.toString());
    	}
    	// Ended before posting, so the async operation is closed whether the query succeeded or
    	// failed.
    	helper.endAsyncOperation();
		params.put("result_f", result);
		params.put("inv_f", inv);
    	AnalyticsLogger.logEventCycle20("iab_query_inventory_finish", params);
    	handler.post(new InventoryNotifier(this, result, inv));
	}
	
}
