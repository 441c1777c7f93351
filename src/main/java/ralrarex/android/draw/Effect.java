package ralrarex.android.draw;

import ralrarex.android.gesture.GestureConfig;

/** Another name for the gesture settings factory: delegates to GestureConfig. */
public final class Effect {
	public static GestureConfig create() {
		return GestureConfig.createDefault();
	}

	public static GestureConfig create(int mode) {
		return GestureConfig.createWithMode(mode);
	}
}
