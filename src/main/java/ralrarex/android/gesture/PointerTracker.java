/*
 * Holds the latest MotionEvent and answers pointer queries from it; update must run before any
 * read, and getX and getY first turn a pointer id into that event's index.
 */
package ralrarex.android.gesture;

import android.view.MotionEvent;

/**
 * The pointers of the latest MotionEvent, read by pointer id.
 */
final class PointerTracker {
	private MotionEvent event;

	PointerTracker(GestureSceneBase scene) {
	}

	void update(MotionEvent ev) {
		event = ev;
	}

	int getPointerCount() {
		return event.getPointerCount();
	}

	int getPointerId(int index) {
		return event.getPointerId(index);
	}

	/**
	 * The id must be a pointer in the stored event.
	 */
	float getX(int id) {
		return event.getX(event.findPointerIndex(id));
	}

	float getY(int id) {
		return event.getY(event.findPointerIndex(id));
	}
}
