package com.elverio.asobo.billing;

/**
 * 
 * Listener that notifies when a consumption operation finishes.
 *
 */
public interface ConsumeFinishedListener {
	// Called to notify that an end of a consumption operation.
	// @param purchase The purchase that was (or was to be) consumed.
	// @param result The result of the consumption operation.
	void onConsume(Purchase purchase, BillingResult result);
}
