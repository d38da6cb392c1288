package com.elverio.asobo.billing;

import java.util.List;

/**
 * results has one entry per purchase, in the same order.
 */
public interface HistoryListener {
	// Called to notify that an end of multiple consumptions.
	// @param purchases The purchases that were (or were to be) consumed.
	// @param results The results of each consumption operation, corresponding to each
	// sku.
	void onConsumeAll(List purchases, List results);	
}
