// Stand-in for the store's billing library: it does no real billing. Product details query
// params: the products asked for, each an id and a type.
package com.android.billingclient.api;

import java.util.List;

public class n_2 {

	final List<b_2> products;

	private n_2(List<b_2> products) {
		this.products = products;
	}

	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private List<b_2> products;

		public Builder b(List<b_2> products) {
			this.products = products;
			return this;
		}

		public n_2 a() {
			return new n_2(products);
		}
	}

	public static class b_2 {

		final String productId;
		final String productType;

		private b_2(String productId, String productType) {
			this.productId = productId;
			this.productType = productType;
		}

		public static Builder a() {
			return new Builder();
		}

		public static class Builder {
			private String productId;
			private String productType;

			public Builder b(String productId) {
				this.productId = productId;
				return this;
			}

			public Builder c(String productType) {
				this.productType = productType;
				return this;
			}

			public b_2 a() {
				return new b_2(productId, productType);
			}
		}
	}
}
