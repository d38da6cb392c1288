package com.elverio.asobo.billing;

/** 
 * 
 * Listener that notifies when a queryInventory operation completes.
 *
 */
public interface InventoryListener {
   /**
    * Called to notify that an end of a queryInventory operation.
    * 
    * @param result
    *            The result of the operation.
    * @param inv
    *            The inventory.
    */
	void onQueryInventory(BillingResult result, Inventory inv);
}
