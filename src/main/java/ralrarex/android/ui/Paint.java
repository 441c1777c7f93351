package ralrarex.android.ui;

/**
 * The text size of a surface, as a number: 0 is the default size.
 */
public class Paint {
	private final ColorUtil g;

	Paint(ColorUtil g) {
		this.g = g;
	}

	public int getFont() {
		return g.font.size;
	}

	public void setFont(int size) {
		Font f = new Font();
		if (size > 0)
			f.setSize(size);
		g.setFont(f);
	}
}
