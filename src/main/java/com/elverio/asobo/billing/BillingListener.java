package com.elverio.asobo.billing;

/**
 * 
 * Listener that notifies when a setup operation.
 *
 */
public interface BillingListener {
	/**
	 * Called to notify that setup is complete.
	 * 
	 * @param result
	 *            The result of the setup process.
	 */
	void onResult(BillingResult result);
}
