// Stand-in for the store's billing library: it does no real billing. Purchases updated
// listener: told how a purchase flow ended (purchases may be null).
package com.android.billingclient.api;

import java.util.List;

public interface m_2 {
	void a(h_2 result, List<Purchase> purchases);
}
