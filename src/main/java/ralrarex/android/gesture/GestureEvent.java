package ralrarex.android.gesture;

/**
 * One event of a gesture scene on one of its items. action is the event type (the numbers
 * GestureSceneBase sends): 0 press, 1 release, 2 inside, 3 leave, 4 moved over an item not held,
 * 5 click, 6 hold ended, 7 drag in pixels, 8 whole steps, 9 grid cell, 10 item removed, 11 pinch
 * start, 12 pinch amount, 13 still under the pointer.
 */
public final class GestureEvent {
	public int action;
	public GestureTarget target;
	/** Pointer position in scene units. */
	public int x, y;
	/** Drag, step or grid cell values, by type. */
	public int valueX, valueY;
	/** Change of the distance between two pointers. */
	public int amount;
	/** Both pointers where the pinch began and where they are now. */
	public int[][] startPoints, currentPoints;

	public GestureEvent(int action, GestureTarget target) {
		this.action = action;
		this.target = target;
	}

	/**
	 * True when the pointer stays on the item after this event: every type but release, leave,
	 * click, hold ended and item removed.
	 */
	public boolean isInside() {
		return action != 1 && action != 3 && action != 5 && action != 6 && action != 10;
	}
}
