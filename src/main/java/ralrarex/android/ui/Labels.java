package ralrarex.android.ui;

/** Another name of TextStyle; lookup is parse. */
public class Labels extends TextStyle {
	public static TextStyle lookup(String spec) {
		return parse(spec);
	}
}
