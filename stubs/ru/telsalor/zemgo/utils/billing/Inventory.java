/*
 * Stand-in for Inventory of the Google Play in-app billing helper classes (see IabHelper): the
 * purchases owned and not yet consumed, by SKU.
 */
package ru.telsalor.zemgo.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
