package com.android.vending.licensing;

/**
 * Stand-in for the licence library's check callback (its obfuscated name kept).
 */
public interface r {
	/** The server's response code. */
	void a(int reason);

	/** The check could not be made. */
	void a(q error);

	/** Licensed. */
	void a();

	/** Not licensed. */
	void b();
}
