package ralrarex.app.config;

public final class AppConfig {
	/** Shows the debug keys on the keypad; set with the system property "app.debug". */
	public static boolean debug = Boolean.getBoolean("app.debug");
}
