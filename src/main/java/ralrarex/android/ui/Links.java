package ralrarex.android.ui;

public final class Links {
	/**
	 * Opens the address in the browser.
	 */
	public static void open(String url) {
		Display.openLink(url);
	}
}
