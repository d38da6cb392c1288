/*
 * Delivers all consume results together with the task's original purchase list, whose order
 * matches the results.
 */
package com.elverio.asobo.billing;

import java.util.List;

class MultiConsumeCallback implements Runnable {

	final ConsumeTask task;
	final List results;

	MultiConsumeCallback(ConsumeTask task, List results) {
		this.task = task;
		this.results = results;
	}

	@Override
	public void run() {
		task.multiListener.onConsumeAll(task.purchases, results);
	}

}
