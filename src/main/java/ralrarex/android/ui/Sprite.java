package ralrarex.android.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ralrarex.android.io.DataArchive;

/**
 * One class for the three things the game calls a sprite: a bitmap (create, or fromData and the
 * Image factories from PNG bytes), a sheet (images plus animations, read by load) and one
 * animation of a sheet (an element of its sprites array, drawn with the sheet's images).
 *
 * Sprite data, as load reads it (ints are 4 bytes, big-endian):
 *   int imageCount, then per image: int length, that many bytes of PNG;
 *   then, if any bytes are left: int animationCount, per animation: int frameCount, per frame:
 *   int partCount, per part 8 ints {0 (not read), image, srcX, srcY, width, height, dx, dy}: the source
 *   rectangle of images[image], drawn unscaled at (x + dx, y + dy).
 * A sprite named (image, table) reads the bytes given to load as a DataArchive (the game's
 * container) and takes the data from its entry image followed by its entry table (none when
 * table is null). A frame's hit box (getFrame) is the box around its parts.
 *
 * An animation keeps a current frame (advance, setFrame), drawn when no frame is given. Parts
 * outside the viewport (setViewport) are skipped.
 */
public class Sprite implements SpriteFrames {
	/** The bitmap of a plain image. */
	android.graphics.Bitmap bmp;
	/** A sheet's images (shared by its animations), under the names its callers use. */
	public Image[] images, palette, flags, bitmap, timer, frame, tileImages;
	/** A sheet's animations, under the names its callers use. */
	public Sprite[] sprites, animations, frames, layers, parts, atlases, cursors, entries;
	/** An animation: rows[frame][part] = the part's 8 ints. */
	private int[][][] rows;
	private int current;
	private String imageName, tableName;
	private static RectF viewport;

	public Sprite() {
	}

	public Sprite(String image, String table) {
		imageName = image;
		tableName = table;
	}

	public static Sprite create(int w, int h) {
		return Image.create(w, h, true);
	}

	public static Sprite fromData(byte[] png) {
		return Image.decode(png);
	}

	/** A surface over the bitmap; its units are layer units (base scale: the display scale). */
	public ColorUtil getGraphics() {
		ColorUtil g = new ColorUtil(new Canvas(bmp));
		g.bmp = bmp;
		g.base = g.scale = IApplication.getInstance().getDisplayScale();
		return g;
	}

	public int getWidth() {
		return bmp.getWidth();
	}

	public int getHeight() {
		return bmp.getHeight();
	}

	public void release() {
		if (bmp != null)
			bmp.recycle();
		if (images != null)
			for (int i = 0; i < images.length; i++)
				images[i].release();
	}

	public void load(byte[] data) {
		try {
			if (imageName != null) {
				DataArchive archive = new DataArchive(data);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(archive.getBytes(imageName));
				if (tableName != null)
					out.write(archive.getBytes(tableName));
				data = out.toByteArray();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			images = new Image[in.readInt()];
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				images[i] = Image.decode(png);
			}
			sprites = new Sprite[in.available() > 0 ? in.readInt() : 0];
			for (int i = 0; i < sprites.length; i++) {
				Sprite s = sprites[i] = new Sprite();
				s.images = images;
				s.rows = new int[in.readInt()][][];
				for (int f = 0; f < s.rows.length; f++) {
					s.rows[f] = new int[in.readInt()][8];
					for (int[] row : s.rows[f])
						for (int k = 0; k < 8; k++)
							row[k] = in.readInt();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		palette = flags = bitmap = timer = frame = tileImages = images;
		animations = frames = layers = parts = atlases = cursors = entries = sprites;
	}

	/** Draws the current frame of animation anim. */
	public void draw(ColorUtil g, float x, float y, int anim) {
		sprites[anim].draw(g, x, y, images);
	}

	public void draw(ColorUtil g, float x, float y, int anim, int frame) {
		sprites[anim].draw(g, x, y, images, frame);
	}

	/** Draws one frame of this animation with the given images. */
	public void draw(ColorUtil g, float x, float y, Sprite[] images, int frame) {
		for (int[] r : rows[frame]) {
			float px = x + r[6], py = y + r[7];
			if (viewport == null || viewport.intersects(px, py, px + r[4], py + r[5]))
				g.drawImage(images[r[1]], px, py, r[2], r[3], r[4], r[5]);
		}
	}

	public void draw(ColorUtil g, float x, float y, Sprite[] images) {
		draw(g, x, y, images, current);
	}

	public int frameCount() {
		return rows.length;
	}

	/** Moves to the next frame, after the last back to the first. */
	public void advance() {
		current = (current + 1) % rows.length;
	}

	public void setFrame(int frame) {
		current = frame;
	}

	public void resetFrame() {
		current = 0;
	}

	/** The parts of a frame, 8 ints each. */
	public int[][] getFrameData(int frame) {
		return rows[frame];
	}

	/** One part of a frame: {0, image, srcX, srcY, width, height, dx, dy}. */
	public int[] getPart(int frame, int part) {
		return rows[frame][part];
	}

	/** The box around a frame's parts: {dx, dy, width, height}. */
	public short[] getFrame(int frame) {
		Rect box = new Rect();
		for (int[] r : rows[frame])
			box.union(r[6], r[7], r[6] + r[4], r[7] + r[5]);
		return new short[] { (short) box.left, (short) box.top, (short) box.width(), (short) box.height() };
	}

	/** Sprite parts outside this rectangle are not drawn, until clearViewport. */
	public static void setViewport(int x, int y, int w, int h) {
		viewport = new RectF(x, y, x + w, y + h);
	}

	public static void clearViewport() {
		viewport = null;
	}
}
