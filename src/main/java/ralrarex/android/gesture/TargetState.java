package ralrarex.android.gesture;

import ralrarex.android.io.BitOps;

/**
 * An item a scene tracks under the pointer: its key (id and targetId joined), the point where
 * tracking began (origin) and the point step events are counted from (anchor).
 */
final class TargetState {
	long key;
	int id, targetId;
	int anchorX, anchorY, originX, originY;
	GestureTarget target;

	TargetState(GestureSceneBase scene, long key, int x, int y, GestureTarget target) {
		this.key = key;
		int[] halves = BitOps.splitLong(key);
		id = halves[0];
		targetId = halves[1];
		anchorX = originX = x;
		anchorY = originY = y;
		this.target = target;
	}
}
