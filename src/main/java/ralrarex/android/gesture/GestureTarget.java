package ralrarex.android.gesture;

import ralrarex.android.io.BitOps;

// Represents a touch-sensitive item registered with GestureSceneBase via addItem
public final class GestureTarget {
	/**
	 * getKey joins id and targetId; addItem overwrites the default -1.
	 */
	public int id = -1, targetId;
	public int x, y, width, height;
	public GestureSceneBase owner;
	public GestureConfig config;
	public int order = Integer.MAX_VALUE, priority = Integer.MAX_VALUE, flags;

	public final long getKey() {
		return BitOps.joinLong(id, targetId);
	}

	/**
	 * The first argument goes to priority and the second to order.
	 */
	public final void setOrder(int drop, int drag) {
		priority = drop;
		order = drag;
	}

	public final void setOrderWithFlags(int drop, int drag, int flags) {
		priority = drop;
		order = drag;
		this.flags = flags;
	}

	// Checks whether any of the given bits is set in the config mode
	public final boolean hasFlag(int f) {
		int mode = config != null ? config.mode : 0;
		return (mode & f) != 0;
	}

	// Returns the sort rank from the config mode bits (1 when no bit applies)
	public final int getDirection() {
		int dir = 1;
		if (config != null) {
			if ((config.mode & 2) != 0) dir = 0;
			if ((config.mode & 4) != 0) dir = 2;
			if ((config.mode & 8) != 0) dir = 3;
		}
		return dir;
	}
}
