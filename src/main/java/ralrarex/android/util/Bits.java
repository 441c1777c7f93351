package ralrarex.android.util;

import ralrarex.android.io.BitOps;

/** Another name for the bit helpers: delegates to BitOps. */
public final class Bits {
	public static boolean has(int value, int mask) {
		return BitOps.hasBits(value, mask);
	}

	public static int combine(int value, int bits) {
		return BitOps.clearBits(value, bits);
	}
}
