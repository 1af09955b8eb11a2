// Stand-in for the store's billing library: it does no real billing. An owned purchase: b()
// its product ids, c() its token, e() whether it is acknowledged.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

	private final List<String> productIds;
	private final String token;
	private final boolean acknowledged;

	Purchase(List<String> productIds, String token, boolean acknowledged) {
		this.productIds = productIds;
		this.token = token;
		this.acknowledged = acknowledged;
	}

	public List<String> b() {
		return productIds;
	}

	public String c() {
		return token;
	}

	public boolean e() {
		return acknowledged;
	}
}
