// Stand-in for the store's billing library: it does no real billing. Consume listener.
package com.android.billingclient.api;

public interface b_2 {
	void a(h_2 result);
}
