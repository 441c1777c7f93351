package ralrarex.util;

/**
 * Server addresses. The host comes from the system property "server.url"; without it, a server on
 * this machine. "NULLGWDOCOMO" in a URL is the user id that HttpFetcher fills in.
 */
public final class ServerUrls {
	private static final String host = System.getProperty("server.url", "http://127.0.0.1:8080");
	/** Save upload and download; callers append "&..." parameters. */
	public static String saveScoreUrl = host + "/save.php?uid=NULLGWDOCOMO";
	/** The boot's authentication request; HttpFetcher runs the licence check for it. */
	public static String registUrl = host + "/regist.php?uid=NULLGWDOCOMO";
	/** The game's site, opened in the browser. */
	public static String gameUrl = host + "/";
	/** Switched by a key during boot. */
	public static boolean networkEnabled = true;

	/**
	 * Turns a resource URL ("resource:///dir/name") into an asset path; any other path comes back
	 * as it is, so applying it twice changes nothing.
	 */
	public static String toAssetUrl(String path) {
		return path.startsWith("resource:///") ? path.substring(12) : path;
	}
}
