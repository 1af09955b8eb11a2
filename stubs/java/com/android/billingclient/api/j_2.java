// Stand-in for the store's billing library: it does no real billing. Product details: the
// title is the product id.
package com.android.billingclient.api;

public class j_2 {

	private final String productId;

	j_2(String productId) {
		this.productId = productId;
	}

	public String d() {
		return productId;
	}
}
