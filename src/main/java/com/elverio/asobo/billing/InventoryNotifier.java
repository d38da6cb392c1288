package com.elverio.asobo.billing;

/**
 * 
 * Notifies a background completion of queryInventory.
 *
 */
class InventoryNotifier implements Runnable {

	final QueryInventoryTask task;
	final BillingResult result;
	final Inventory inventory;

	InventoryNotifier(QueryInventoryTask task, BillingResult result, Inventory inventory) {
		this.task = task;
		this.result = result;
		this.inventory = inventory;
	}

	/**
	 * Runs in UI thread.
	 */
	@Override
	public void run() {
		// inventory is null when the query threw. result then holds that error.
		task.listener.onQueryInventory(result, inventory);
	}
	
}
