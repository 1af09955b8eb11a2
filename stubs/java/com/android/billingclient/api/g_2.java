// Stand-in for the store's billing library: it does no real billing. Purchase flow params:
// the product details to buy.
package com.android.billingclient.api;

import java.util.List;

public class g_2 {

	final List<b_2> products;

	private g_2(List<b_2> products) {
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

		public g_2 a() {
			return new g_2(products);
		}
	}

	public static class b_2 {

		final j_2 details;

		private b_2(j_2 details) {
			this.details = details;
		}

		public static Builder a() {
			return new Builder();
		}

		public static class Builder {
			private j_2 details;

			public Builder b(j_2 details) {
				this.details = details;
				return this;
			}

			public b_2 a() {
				return new b_2(details);
			}
		}
	}
}
