package ralrarex.android.gesture;

import android.view.MotionEvent;

/**
 * A touch position with its MotionEvent action (0 down, 1 up, 2 move, 3 cancel); state -1 means
 * no touch since the scene's last frame.
 */
final class TouchPoint {
	int x, y;
	int state = -1;

	boolean isEmpty() {
		return state == -1;
	}

	void update(GestureSceneBase scene, MotionEvent ev) {
		x = (int) ev.getX();
		y = (int) ev.getY();
		state = ev.getActionMasked();
	}
}
