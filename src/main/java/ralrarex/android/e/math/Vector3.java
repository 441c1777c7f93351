/*
 * Mutable three-component float vector, changed in place by add, set, normalize and the reset
 * methods instead of returning new instances.
 */
package ralrarex.android.e.math;

public final class Vector3 {

    private float x;
    private float y;
    private float z;

    public Vector3() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    /**
     * The two-argument form fills x and z while y stays zero, so (3, 4) gives (3, 0, 4).
     */
    public Vector3(float x, float y) {
        set(x, 0.0f, y);
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final float getZ() {
        return this.z;
    }

    public final void add(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public final void add(Vector3 other) {
        add(other.x, other.y, other.z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void normalize() {
        // A zero vector throws ArithmeticException; otherwise each component is divided by the
        // square root MathTables gives for the squared length, and the division is skipped if that
        // root is zero.
        if (x == 0.0f && y == 0.0f && z == 0.0f) {
            throw new ArithmeticException();
        }
        float val = MathTables.sqrt((x * x) + (y * y) + (z * z));
        if (val != 0.0f) {
            x /= val;
            y /= val;
            z /= val;
        }
    }

    public final void resetX() {
        this.x = 0.0f;
    }

    public final void resetZ() {
        this.z = 0.0f;
    }
}
