// Stand-in for the store's billing library: it does no real billing. Purchases query params:
// the product type.
package com.android.billingclient.api;

public class o_2 {

	final String productType;

	private o_2(String productType) {
		this.productType = productType;
	}

	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private String productType;

		public Builder b(String productType) {
			this.productType = productType;
			return this;
		}

		public o_2 a() {
			return new o_2(productType);
		}
	}
}
