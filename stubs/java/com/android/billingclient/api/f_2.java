// Stand-in for the store's billing library: it does no real billing. Connection state
// listener: a() disconnected, b() setup finished.
package com.android.billingclient.api;

public interface f_2 {
	void a();

	void b(h_2 result);
}
