/*
 * Maps elapsed time onto a value between a start and an end, with an optional sine-shaped bump
 * controlled by divisor. Each overload returns from when current is negative and to once current
 * reaches time. In between it clamps the result so it never leaves the span between from and to.
 */
package ralrarex.android.interpolation;

import ralrarex.android.e.math.MathTables;

public final class Interpolation {
    private Interpolation() {}

    public static float interpolateFloat(float from, float to, float time, float current, float divisor) {
        float r;
        if (current < 0.0f) {
            r = from;
        } else if (current >= time) {
            r = to;
        } else {
            float rate = current / time;
            // The sinDegrees argument simplifies to rate * 180, so the extra term is zero at both
            // ends of the span. With divisor 0 the curve is linear, e.g. from 0 to 100, time 10,
            // current 5 gives 50.
            r = (MathTables.sinDegrees(((3.1415927f * rate) * 180.0f) / 3.1415927f) * (divisor / 314.15927f)) + rate;
            r = (r * (to - from)) + from;
            // Clamps to [from, to] for rising ranges; the branch below handles falling or equal
            // ranges.
            if (from < to) {
                if (r < from) {
                    r = from;
                }
                if (r > to) {
                    return to;
                }
                return r;
            }
            if (r > from) {
                r = from;
            }
            if (r < to) {
                return to;
            }
        }
        return r;
    }

    public static int interpolateInt(int from, int to, int time, int current, int divisor) {
        if (current < 0) {
            return from;
        }
        if (current >= time) {
            return to;
        }
        int obj;
        float rate = ((float) current) / ((float) time);
        float vt = ((rate + (MathTables.sinDegrees(((3.1415927f * rate) * 180.0f) / 3.1415927f) * (((float) divisor) / 314.15927f))) * ((float) (to - from))) + ((float) from);
        // The cast truncates toward zero, e.g. 0 to 10 over time 3 at current 1 with divisor 0
        // gives 3.333, which becomes 3.
        obj = (int) vt;
        if (from < to) {
            if (obj < from) {
                obj = from;
            }
            if (obj > to) {
                return to;
            }
            return obj;
        } else if (obj > from) {
            obj = from;
        }
        if (obj < to) {
            return to;
        }
        return obj;
    }

    public static long interpolateLong(long from, long to, long time, long current, int divisor) {
        if (current < 0) {
            return from;
        }
        if (current >= time) {
            return to;
        }
        long obj;
        float rate = ((float) current) / ((float) time);
        // Computed in float like the int version, then truncated to long.
        float vt = ((rate + (MathTables.sinDegrees(((3.1415927f * rate) * 180.0f) / 3.1415927f) * (((float) divisor) / 314.15927f))) * ((float) (to - from))) + ((float) from);
        obj = (long) vt;
        if (from < to) {
            if (obj < from) {
                obj = from;
            }
            if (obj > to) {
                return to;
            }
            return obj;
        } else if (obj > from) {
            obj = from;
        }
        if (obj < to) {
            return to;
        }
        return obj;
    }
}
