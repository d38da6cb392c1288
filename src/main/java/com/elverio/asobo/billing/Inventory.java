/*
 * Collects purchases and SKU details in two maps keyed by product ID, so adding a second entry
 * with the same ID replaces the first.
 */
package com.elverio.asobo.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Represents an inventory of SKU details and purchases.
 *
 */
public class Inventory {

	Map skuDetailsMap = new HashMap();
	Map purchaseMap = new HashMap();

	Inventory() {}

	/**
	 * Scans purchases only, not SKU details. It returns the product IDs whose item type equals
	 * type, in map iteration order, or an empty list if none match.
	 */
	List getSkusByType(String type) {
		List skus = new ArrayList();
		for (Iterator i = purchaseMap.values().iterator(); i.hasNext();) {
			Purchase p = (Purchase) i.next();
			if (p.getItemType().equals(type)) {
				skus.add(p.getProductId());
			}
		}
		return skus;
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getProductId(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetailsMap.put(details.getProductId(), details);
	}

}
