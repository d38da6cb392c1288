/*
 * Delivers only the first purchase and its result to the single-consume listener, so the task's
 * list must hold at least one purchase.
 */
package com.elverio.asobo.billing;

import java.util.List;

class SingleConsumeCallback implements Runnable {

	final ConsumeTask task;
	final List results;

	SingleConsumeCallback(ConsumeTask task, List results) {
		this.task = task;
		this.results = results;
	}

	@Override
	public void run() {
		task.singleListener.onConsume((Purchase) task.purchases.get(0), (BillingResult) results.get(0));
	}

}
