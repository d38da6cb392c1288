package com.elverio.asobo.billing;

/**
 * 
 * Listener that notifies when a purchase operation completes.
 *
 */
public interface PurchaseCallback {
	// Called to notify that an in-app purchase finished.
	// @param result The result of the purchase.
	// @param info The purchase information.
	void onPurchaseFinished(BillingResult result, Purchase info);
}
