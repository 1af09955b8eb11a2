// Stand-in for the store's billing library: it does no real billing. Consume params: the
// token of the purchase to consume.
package com.android.billingclient.api;

public class a_2 {

	final String token;

	private a_2(String token) {
		this.token = token;
	}

	public static Builder b() {
		return new Builder();
	}

	public static class Builder {
		private String token;

		public Builder b(String token) {
			this.token = token;
			return this;
		}

		public a_2 a() {
			return new a_2(token);
		}
	}
}
