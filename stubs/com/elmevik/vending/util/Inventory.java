/*
 * Stand-in for the billing helper's inventory: the items owned in the billing stand-in's store.
 */
package com.elmevik.vending.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
	final Set<String> mPurchases = new HashSet<String>();

	public boolean hasPurchase(String sku) {
		return mPurchases.contains(sku);
	}
}
