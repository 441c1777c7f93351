package ralrarex.android.ui;

/**
 * A text style spec "size,spacing,dy", e.g. "10,,+1": the text size (empty or -1: the surface's
 * size), extra units between characters, and units to move the text down; empty fields are 0.
 */
public class TextStyle {
	int size, spacing, dy;

	public static TextStyle parse(String spec) {
		String[] f = (spec + ",,").split(",", -1);
		TextStyle t = new TextStyle();
		t.size = f[0].length() > 0 ? Integer.parseInt(f[0]) : 0;
		t.spacing = f[1].length() > 0 ? Integer.parseInt(f[1]) : 0;
		t.dy = f[2].length() > 0 ? Integer.parseInt(f[2]) : 0;
		return t;
	}
}
