package ralrarex.android.ui;

import java.util.Vector;

/**
 * Wrapped text. Lines break at "\n" or "<br>" and before a character that would pass the width; a line is
 * drawn when its top lies inside the height. As a box (setSize, setText, draw) it types its text
 * one character per tick until showAll, or shows it whole once measured; its lines are the font
 * size plus the line spacing (6) apart, inside the padding. The static helpers wrap a text into
 * a rectangle with the surface's font (or a style's size), lines size plus gap (4 if not given)
 * apart.
 */
public class TextBox {
	private float w, h;
	private int color = 0xFF000000, padding, gap = 6, shown;
	private boolean center;
	private String text = "";
	private String[] lines;
	private final Font font = new Font();

	public TextBox() {
	}

	/** font: 0, the default font (the only one). */
	public TextBox(byte font) {
	}

	public void setSize(float w, float h) {
		this.w = w;
		this.h = h;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setLineSpacing(int gap) {
		this.gap = gap;
	}

	public void setColumns(int gap) {
		this.gap = gap;
	}

	/** Centres each line in the box. */
	public void alignCenter() {
		center = true;
	}

	/** Empties the box. */
	public void reset() {
		setText("");
	}

	/** Sets the text and starts typing it. */
	public void setText(String s) {
		text = s;
		lines = null;
		shown = 0;
	}

	/** Wraps the text to the box and shows it whole. */
	public void measure() {
		lines = wrap(font, text, w - 2 * padding);
		shown = text.length();
	}

	public int getTextHeight() {
		return lines.length * (font.size + gap) - gap;
	}

	/** Types one more character. */
	public void tick() {
		if (shown < text.length())
			shown++;
	}

	public boolean isComplete() {
		return shown >= text.length();
	}

	public void showAll() {
		shown = text.length();
	}

	public void draw(ColorUtil g, float x, float y) {
		drawFrom(g, x, y, 0);
	}

	/** Draws the text scrolled up by offset units. */
	public void drawFrom(ColorUtil g, float x, float y, int offset) {
		if (lines == null)
			lines = wrap(font, text, w - 2 * padding);
		Font old = g.getFont();
		g.setFont(font);
		g.setColor(color);
		int n = shown;
		for (int i = 0; i < lines.length && n > 0; i++) {
			float top = i * (font.size + gap) - offset;
			if (top >= 0 && top < h - 2 * padding)
				g.drawString(lines[i].substring(0, Math.min(n, lines[i].length())), center ? x + w / 2 : x + padding, y + padding + top, center ? 2 : 0);
			n -= lines[i].length();
		}
		g.setFont(old);
	}

	static String[] wrap(Font f, String s, float w) {
		Vector v = new Vector();
		// "<br>" breaks a line too; colour tags take no width, so no line ends inside one.
		String[] paras = s.replace("<br>", "\n").split("\n", -1);
		for (int p = 0; p < paras.length; p++) {
			int start = 0;
			for (int i = 1; i < paras[p].length(); i++)
				if (f.measureWidth(paras[p].substring(start, i + 1).replaceAll("<[^>]*(>|$)", "")) > w) {
					v.addElement(paras[p].substring(start, i));
					start = i;
				}
			v.addElement(paras[p].substring(start));
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	public static void drawText(TextStyle st, ColorUtil g, String s, float x, float y, float w, float h, int color, int gap) {
		Font f = g.getFont();
		if (st != null && st.size > 0) {
			f = new Font();
			f.setSize(st.size);
		}
		String[] lines = wrap(f, s, w);
		g.setColor(color);
		for (int i = 0; i < lines.length && i * (f.size + gap) < h; i++)
			g.drawString(st, lines[i], x, y + i * (f.size + gap), 0);
	}

	public static void drawText(ColorUtil g, String s, float x, float y, float w, float h, int color, int gap) {
		drawText(null, g, s, x, y, w, h, color, gap);
	}

	public static void drawText(ColorUtil g, String s, float x, float y, float w, float h, int color) {
		drawText(null, g, s, x, y, w, h, color, 4);
	}

	public static void draw(ColorUtil g, String s, float x, float y, float w, float h, int color) {
		drawText(null, g, s, x, y, w, h, color, 4);
	}

	public static void drawWrapped(ColorUtil g, String s, float x, float y, float w, float h, int color, int gap) {
		drawText(null, g, s, x, y, w, h, color, gap);
	}

}
