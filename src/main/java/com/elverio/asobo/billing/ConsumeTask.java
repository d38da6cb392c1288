/*
 * Consumes a list of purchases one at a time on a background thread through the helper, collecting
 * one BillingResult per purchase in the same order. It then ends the helper's async operation and
 * logs analytics. Finally it posts the results to the listeners through the handler, so the
 * callbacks run on the handler's thread.
 */
package com.elverio.asobo.billing;

import android.os.Handler;

import com.elverio.asobo.analytics.AnalyticsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Task to consume in asynchronous operation.
 *
 */
class ConsumeTask implements Runnable {

	final BillingHelper helper;
	final List purchases;
	final int requestCode;
	final ConsumeFinishedListener singleListener;
	final Handler handler;
	final HistoryListener multiListener;

	ConsumeTask(BillingHelper helper, List purchases, int requestCode, ConsumeFinishedListener singleListener, Handler handler, HistoryListener multiListener) {
		this.helper = helper;
		this.purchases = purchases;
		this.requestCode = requestCode;
		this.singleListener = singleListener;
		this.handler = handler;
		this.multiListener = multiListener;
	}

	/**
	 * Runs in background thread.
	 */
	@Override
	public void run() {
        // Results stay index-aligned with purchases. A failure adds the exception's result in
        // place of a success entry and does not stop the loop.
        List result = new ArrayList();
		Map<String, Object> params = new HashMap<>();
		for (Iterator i = purchases.iterator(); i.hasNext();) {
			Purchase purchase = (Purchase) i.next();
			try {
				helper.consume(purchase);
				result.add(new BillingResult(requestCode, "Consumed of SKU: " + purchase.getProductId()));
				// The params map keeps one value per key, so with several purchases only the last
				// consumed SKU and the last failure result reach the log.
				params.put("consumed SKU", purchase.getProductId());
			} catch (IabException ex) {
				result.add(ex.getResult());
				params.put("result", ex.getResult());
			}
		}
		// Called once after the whole list has been processed, before any callback is posted.
		helper.endAsyncOperation();
		AnalyticsLogger.logEventCycle20("iab_consume_async_finish", params);
		if (requestCode == 9) {
		}
		// Both listeners may be set. Each gets its own posted callback, and both share the same
		// result list.
		if (singleListener != null) {
			handler.post(new SingleConsumeCallback(this, result));
		}
		if (multiListener != null) {
			handler.post(new MultiConsumeCallback(this, result));
		}
	}
	
}
