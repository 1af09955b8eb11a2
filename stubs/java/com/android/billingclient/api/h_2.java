// Stand-in for the store's billing library: it does no real billing. A call's result: a()
// the message, b() the code (0 ok, 1 user canceled, 8 item not owned).
package com.android.billingclient.api;

public class h_2 {

	private final int code;
	private final String message;

	h_2(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String a() {
		return message;
	}

	public int b() {
		return code;
	}
}
