package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.Stack;

/**
 * The drawing surface: an android.graphics.Canvas with the state the game draws with.
 *
 * Coordinates: a point (x, y) lands on the canvas at matrix(translate + (x, y) * scale / base).
 * scale is in percent of a canvas pixel relative to base, the scale of the canvas's own pixels:
 * 100 for the display, the display scale for surfaces made by Sprite/Image (their pixels are
 * layer units). setTranslate takes canvas pixels; setOrigin/translate take the current units.
 * The clip is kept in canvas pixels, so it stays where it was set when the origin moves.
 *
 * Text: anchor bits 2 centre and 4 right-align the text at x (else it starts at x); bit 32 centres
 * it vertically on y (else y is its top). "\n" starts a new line, 1.5 text sizes lower;
 * "<co=RRGGBB>" ... "</co>" draws a part in that colour. The text size is the font's (12 by
 * default) unless a TextStyle gives one.
 */
public class ColorUtil {
	private static final PorterDuffXfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);
	private Canvas c;
	private final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
	/** The bitmap under the canvas, when made by Sprite/Image (for copyArea). */
	Bitmap bmp;
	int scale = 100, base = 100;
	private float tx, ty;
	private RectF clip;
	private final Matrix matrix = new Matrix();
	private int color = 0xFF000000, background = 0xFF000000, alpha = 255;
	private boolean add, filtering;
	private ColorFilter filter;
	Font font = new Font();
	private EffectPool pool = new EffectPool();
	private final Stack<Object[]> saved = new Stack<Object[]>();

	public ColorUtil(Canvas canvas) {
		c = canvas;
		p.setStrokeWidth(1);
	}

	public static int rgb(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setColor(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	public void setRgb(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	public void setFillColor(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	/** The colour of the text drawn after it. */
	public void setTint(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	/**
	 * Images drawn after it take the brightness level: 0 draws them black (silhouettes), 255 as
	 * they are. The first and last arguments are 0 in every call.
	 */
	public void setFilterColor(int mode, int level, int unused) {
		filter = level == 255 ? null : new LightingColorFilter(Color.rgb(level, level, level), 0);
	}

	/** The colour clear fills with. */
	public void setBackground(int r, int g, int b) {
		background = rgb(r, g, b);
	}

	public void clear() {
		begin();
		c.drawColor(background);
		end();
	}

	/**
	 * Blending of what is drawn after it: mode 0 with (255, 0) draws normally; mode 1 draws with
	 * the weight src/255 over what is there, adding it in full when dst is 255.
	 */
	public void setBlend(int mode, int src, int dst) {
		alpha = src;
		add = mode != 0 && dst >= 255;
	}

	public void setAlpha(int mode, int a) {
		setBlend(mode, a, 255 - a);
	}

	public void clearAlpha() {
		setBlend(0, 255, 0);
	}

	private android.graphics.Paint paint(boolean image) {
		p.setColor(color);
		p.setAlpha(alpha * (image ? 255 : Color.alpha(color)) / 255);
		p.setXfermode(add ? ADD : null);
		p.setColorFilter(image ? filter : null);
		p.setFilterBitmap(filtering);
		return p;
	}

	private Matrix transform() {
		Matrix m = new Matrix(matrix);
		m.preTranslate(tx, ty);
		m.preScale((float) scale / base, (float) scale / base);
		return m;
	}

	private void begin() {
		c.save();
		if (clip != null)
			c.clipRect(clip);
		c.concat(transform());
	}

	private void end() {
		c.restore();
	}

	public void fillRect(float x, float y, float w, float h) {
		begin();
		c.drawRect(x, y, x + w, y + h, paint(false));
		end();
	}

	public void drawRect(float x, float y, float w, float h) {
		p.setStyle(android.graphics.Paint.Style.STROKE);
		begin();
		c.drawRect(x, y, x + w, y + h, paint(false));
		end();
		p.setStyle(android.graphics.Paint.Style.FILL);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		begin();
		c.drawLine(x1, y1, x2, y2, paint(false));
		end();
	}

	/** Draws the source rectangle (sx, sy, sw, sh) of the image stretched to (dx, dy, dw, dh). */
	public void drawImage(Sprite img, float dx, float dy, float dw, float dh, float sx, float sy, float sw, float sh) {
		pool.src.set((int) sx, (int) sy, (int) (sx + sw), (int) (sy + sh));
		pool.dst.set(dx, dy, dx + dw, dy + dh);
		begin();
		c.drawBitmap(img.bmp, pool.src, pool.dst, paint(true));
		end();
	}

	/** Draws the region (sx, sy, w, h) of the image at (dx, dy), unscaled. */
	public void drawImage(Sprite img, float dx, float dy, float sx, float sy, float w, float h) {
		drawImage(img, dx, dy, w, h, sx, sy, w, h);
	}

	/** Moves the area (x, y, w, h) of the surface by (dx, dy). */
	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		RectF r = new RectF(x, y, x + w, y + h);
		transform().mapRect(r);
		Bitmap part = Bitmap.createBitmap(bmp, (int) r.left, (int) r.top, (int) r.width(), (int) r.height());
		drawImage(Image.wrap(part), x + dx, y + dy, w, h, 0, 0, part.getWidth(), part.getHeight());
		part.recycle();
	}

	public void setClip(float x, float y, float w, float h) {
		clip = new RectF(x, y, x + w, y + h);
		transform().mapRect(clip);
	}

	public void clearClip() {
		clip = null;
	}

	public void resetClip() {
		clip = null;
	}

	public void setOrigin(int x, int y) {
		tx = x * scale / (float) base;
		ty = y * scale / (float) base;
	}

	public int getOriginX() {
		return (int) (tx * base / scale);
	}

	public int getOriginY() {
		return (int) (ty * base / scale);
	}

	public void setTranslate(int x, int y) {
		tx = x;
		ty = y;
	}

	public int getTranslateX() {
		return (int) tx;
	}

	public int getTranslateY() {
		return (int) ty;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getScale() {
		return scale;
	}

	/** The translation of the matrix, in canvas pixels. */
	public int[] getShift() {
		float[] v = new float[9];
		matrix.getValues(v);
		return new int[] { (int) v[Matrix.MTRANS_X], (int) v[Matrix.MTRANS_Y] };
	}

	public Matrix getMatrix() {
		return new Matrix(matrix);
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
	}

	/** Smooth scaling of images. */
	public void setFiltering(boolean on) {
		filtering = on;
	}

	public boolean isFiltering() {
		return filtering;
	}

	/** True while the game's window is not in front. */
	public boolean isPaused() {
		return !IApplication.getInstance().hasWindowFocus();
	}

	/** Keeps the origin, scale, clip and matrix until restore. */
	public void save() {
		saved.push(new Object[] { new float[] { tx, ty, scale }, clip, new Matrix(matrix) });
	}

	public void restore() {
		Object[] s = saved.pop();
		float[] v = (float[]) s[0];
		tx = v[0];
		ty = v[1];
		scale = (int) v[2];
		clip = (RectF) s[1];
		matrix.set((Matrix) s[2]);
	}

	/** Back to the default drawing state. */
	public void reset() {
		tx = ty = 0;
		scale = base;
		clip = null;
		matrix.reset();
		color = 0xFF000000;
		filter = null;
		font = new Font();
		setBlend(0, 255, 0);
	}

	/** Lets go of the surface; the object is not used after it. */
	public void release() {
		c.setBitmap(null);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Paint getPaint() {
		return new Paint(this);
	}

	public void setEffectPool(EffectPool pool) {
		this.pool = pool;
	}

	public void drawString(TextStyle st, String s, float x, float y, int anchor) {
		float size = st != null && st.size > 0 ? st.size : font.size;
		p.setTextSize(size);
		p.setLetterSpacing(st != null ? st.spacing / size : 0);
		y += (st != null ? st.dy : 0) - ((anchor & 32) != 0 ? size / 2 : 0) - p.getFontMetrics().ascent;
		int c0 = color;
		begin();
		for (String line : s.split("\n")) {
			float w = p.measureText(line.replaceAll("<co=[^>]*>|</co>", ""));
			float lx = (anchor & 2) != 0 ? x - w / 2 : (anchor & 4) != 0 ? x - w : x;
			for (String part : line.split("(?=<co=|</co>)")) {
				if (part.startsWith("<co=") || part.startsWith("</co>")) {
					color = part.charAt(1) == '/' ? c0 : 0xFF000000 | Integer.parseInt(part.substring(4, part.indexOf('>')), 16);
					part = part.substring(part.indexOf('>') + 1);
				}
				c.drawText(part, lx, y, paint(false));
				lx += p.measureText(part);
			}
			color = c0;
			y += size * 3 / 2;
		}
		end();
	}

	public void drawString(TextStyle st, String s, float x, float y) {
		drawString(st, s, x, y, 0);
	}

	public void drawString(String s, float x, float y, int anchor) {
		drawString(null, s, x, y, anchor);
	}

	public void drawString(String s, float x, float y) {
		drawString(null, s, x, y, 0);
	}

	public void drawText(String s, float x, float y) {
		drawString(null, s, x, y, 0);
	}

	public void drawText(String s, float x, float y, int anchor) {
		drawString(null, s, x, y, anchor);
	}

	public void drawText(TextStyle st, String s, float x, float y) {
		drawString(st, s, x, y, 0);
	}

	public void drawTextAligned(String s, float x, float y, int anchor) {
		drawString(null, s, x, y, anchor);
	}

	public void drawStringAligned(String s, float x, float y, int anchor) {
		drawString(null, s, x, y, anchor);
	}

	public void drawStyledText(TextStyle st, String s, float x, float y) {
		drawString(st, s, x, y, 0);
	}

	public void drawRichText(TextStyle st, String s, float x, float y) {
		drawString(st, s, x, y, 0);
	}

	public void drawRichText(String s, float x, float y, int anchor) {
		drawString(null, s, x, y, anchor);
	}

	public void drawMultilineString(String s, float x, float y, int anchor) {
		drawString(null, s, x, y, anchor);
	}

	public void drawNumber(long n, float x, float y) {
		drawString(null, String.valueOf(n), x, y, 0);
	}

	/** Draws the text in bold. */
	public void drawTextEmphasized(String s, float x, float y, int anchor) {
		p.setFakeBoldText(true);
		drawString(null, s, x, y, anchor);
		p.setFakeBoldText(false);
	}

	/** Draws the text centred on the 240-unit layout (x 120), outlined in the given colour. */
	public void drawCentered(String s, int y, int outline) {
		int c0 = color;
		color = outline;
		for (int d = 0; d < 4; d++)
			drawString(null, s, 120 + (d - 1) % 2, y + (d - 2) % 2, 2);
		color = c0;
		drawString(null, s, 120, y, 2);
	}
}
