package ralrarex.android.anim;

import ralrarex.android.interpolation.Interpolation;

/** Another name for the integer tween: delegates to Interpolation.interpolateInt. */
public final class Tween {
	public static int interpolate(int from, int to, int time, int current, int divisor) {
		return Interpolation.interpolateInt(from, to, time, current, divisor);
	}
}
