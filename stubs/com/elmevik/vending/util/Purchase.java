/*
 * Stand-in for the billing helper's purchase: the item that a purchase flow bought.
 */
package com.elmevik.vending.util;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
