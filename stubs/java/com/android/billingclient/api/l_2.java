// Stand-in for the store's billing library: it does no real billing. Purchases query listener.
package com.android.billingclient.api;

import java.util.List;

public interface l_2 {
	void a(h_2 result, List<Purchase> purchases);
}
