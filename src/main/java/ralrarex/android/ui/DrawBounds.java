package ralrarex.android.ui;

/** The sprite viewport under another name (see Sprite.setViewport). */
public class DrawBounds {
	public static void set(int x, int y, int w, int h) {
		Sprite.setViewport(x, y, w, h);
	}

	public static void clear() {
		Sprite.clearViewport();
	}
}
