package ralrarex.android.geom;

import ralrarex.android.geometry.GeometryUtil;

/** Another name for the rectangle test: delegates to GeometryUtil.rectsOverlap. */
public final class Rects {
	public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return GeometryUtil.rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh);
	}
}
