// Stand-in for the store's billing library: it does no real billing. Product details listener.
package com.android.billingclient.api;

import java.util.List;

public interface k_2 {
	void a(h_2 result, List<j_2> details);
}
