package ralrarex.android.ui;

/**
 * A text size in drawing units (12 by default) with Android's default typeface.
 */
public class Font implements TextMetrics {
	int size = 12;
	private final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	public void setSize(int size) {
		this.size = size;
	}

	public float measureWidth(String s) {
		p.setTextSize(size);
		return p.measureText(s);
	}

	public float measure(String s) {
		return measureWidth(s);
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(measureWidth(s));
	}
}
