package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's checker (its obfuscated name kept), used where the library
 * itself is absent. It never grants a licence: every check answers, through the callback, as a
 * licence server that says the application is not licensed. The key is not used.
 */
public class h {
	/** The server's "not licensed" response code. */
	private static final int NOT_LICENSED = 1;

	public h(Context context, c_2 policy, String publicKey) {
	}

	/**
	 * Checks access: returns at once and, as the library does once its server has answered,
	 * reports the response code from a thread of its own about a second later, then refuses.
	 */
	public void a(final r callback) {
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			callback.a(NOT_LICENSED);
			callback.b();
		}).start();
	}
}
