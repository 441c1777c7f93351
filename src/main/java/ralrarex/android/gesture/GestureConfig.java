package ralrarex.android.gesture;

// Optional config attached to each gesture item
public final class GestureConfig {
	// Grid drag: interpreted as {x, y, width, height, columns, rows, skipStart, skipLength}
	public int[] bounds;
	// Step sizes in pixels (0 = no steps)
	public int scaleX;
	/**
	 * Steps round toward zero, so the sign of the move is kept.
	 */
	public int scaleY;
	// Mode flags
	public int mode;
	public int[] steps;
	public int extra;
	public int[] data;
	public int[] region;

	/**
	 * Step size 1, so any whole-pixel move produces a step event.
	 */
	public static GestureConfig createDefault() {
		GestureConfig cfg = new GestureConfig();
		cfg.scaleX = 1;
		cfg.scaleY = 1;
		cfg.mode = 0;
		return cfg;
	}

	/**
	 * Step sizes stay 0, so no step events are produced.
	 */
	public static GestureConfig createWithMode(int mode) {
		GestureConfig cfg = new GestureConfig();
		cfg.mode = mode;
		return cfg;
	}

	public static GestureConfig createWithData(int[] d) {
		GestureConfig cfg = new GestureConfig();
		cfg.data = d;
		return cfg;
	}


	public final GestureConfig withRegion(int minX, int minY, int maxX, int maxY) {
		region = new int[] { minX, minY, maxX, maxY };
		return this;
	}

	/**
	 * Sets bit 8, so getDirection ranks the item last, and bit 1 stays clear.
	 */
	public final GestureConfig withTapMode() {
		mode = 40;
		return this;
	}

	public final GestureConfig withSteps(int steps) {
		this.steps = new int[] { steps };
		return this;
	}

}
