// Stand-in for the store's billing library: it does no real billing. Setup succeeds, product
// details are made from the product ids asked, a purchase flow ends unpaid, and the purchases
// query returns only what a test added through addOwnedPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class d_2 {

	private static final List<Purchase> owned = new ArrayList<>();

	private final m_2 listener;

	private d_2(m_2 listener) {
		this.listener = listener;
	}

	/**
	 * For tests only: the store owns this purchase from now on, until it is consumed.
	 */
	public static void addOwnedPurchase(String productId, String token, boolean acknowledged) {
		owned.add(new Purchase(Collections.singletonList(productId), token, acknowledged));
	}

	public static Builder d(Context context) {
		return new Builder();
	}

	/**
	 * Consumes the owned purchase with the params' token; 8 when none has it.
	 */
	public void a(a_2 params, b_2 consumeListener) {
		for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
			if (it.next().c().equals(params.token)) {
				it.remove();
				consumeListener.a(new h_2(0, ""));
				return;
			}
		}
		consumeListener.a(new h_2(8, "Item not owned"));
	}

	public void b() {
		// No connection is held, so there is nothing to end.
	}

	/**
	 * The flow starts (0), then the user cancels it (1, no purchases): nothing is ever paid.
	 */
	public h_2 c(Activity activity, g_2 params) {
		listener.a(new h_2(1, "User canceled"), null);
		return new h_2(0, "");
	}

	public void e(n_2 params, k_2 detailsListener) {
		List<j_2> details = new ArrayList<>(params.products.size());
		for (n_2.b_2 product : params.products) {
			details.add(new j_2(product.productId));
		}
		detailsListener.a(new h_2(0, ""), details);
	}

	/**
	 * Hands a copy, so the listener may consume while it walks the list.
	 */
	public void f(o_2 params, l_2 purchasesListener) {
		purchasesListener.a(new h_2(0, ""), new ArrayList<>(owned));
	}

	public void g(f_2 stateListener) {
		stateListener.b(new h_2(0, ""));
	}

	public static class Builder {
		private m_2 listener;

		public Builder b() {
			return this;
		}

		public Builder c(m_2 listener) {
			this.listener = listener;
			return this;
		}

		public d_2 a() {
			return new d_2(listener);
		}
	}
}
