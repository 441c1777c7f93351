/*
 * Static integer helpers for point-in-rectangle, rectangle-overlap and dot-product tests on a
 * class that cannot be instantiated.
 */
package ralrarex.android.geometry;

import ralrarex.android.e.math.Vector3;

public final class GeometryUtil {

    private static int[] scratchInts = new int[2];
    private static float[] scratchFloats = new float[3];
    private static Vector3 scratchVecA = new Vector3(0.0f, 0.0f);
    private static Vector3 scratchVecB = new Vector3();

    private GeometryUtil() {
    }

    public static final boolean containsPoint(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        // Strict comparisons leave the border outside: for a rect at (0,0) sized 10x10, point
        // (5,5) is inside but (0,5) is not.
        return rectX < pointX && pointX < rectX + rectWidth && rectY < pointY && pointY < rectY + rectHeight;
    }

    public static final boolean rectsOverlap(int rectAx, int rectAy, int rectAwidth, int rectAheight, int rectBx, int rectBy, int rectBwidth, int rectBheight) {
        // Edges are inclusive, so touching rectangles count: A at (0,0) 10x10 and B at (10,0) 5x5
        // give true.
        return rectAx <= rectBx + rectBwidth && rectAy <= rectBy + rectBheight && rectAx + rectAwidth >= rectBx && rectAy + rectAheight >= rectBy;
    }

    public static final int dotProduct(int originX, int originY, int firstX, int firstY, int secondX, int secondY) {
        // Dot product of the vectors from origin to first and to second; (1,0) and (0,1) about
        // (0,0) give 0.
        return (firstX - originX) * (secondX - originX) + (firstY - originY) * (secondY - originY);
    }
}
