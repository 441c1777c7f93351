package ralrarex.android.gesture;

import android.view.MotionEvent;

import java.util.Vector;

import ralrarex.android.ui.ColorUtil;

/**
 * The gesture scenes of the display, in drawing order (the last is on top). The display hands
 * every touch to onTouchEvent (UI thread); the game thread passes the touches on to the scenes in
 * flush, turns them into events in update and draws the scenes, once per frame as ScreenManager
 * calls: flush, update, flush; then flush, prepare, beginDraw, drawBackground, drawBelow,
 * drawAbove, drawForeground, flush.
 */
public class ResourceSet {
	protected final Vector resources = new Vector();

	/** Copies of the touches not yet handed to the scenes. */
	private final Vector touches = new Vector();

	public final Vector getScenes() {
		return resources;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		touches.add(MotionEvent.obtain(ev));
		return true;
	}

	/**
	 * Hands the waiting touches to every scene, in the order they came.
	 */
	public void flush() {
		while (touches.size() > 0) {
			MotionEvent ev = (MotionEvent) touches.remove(0);
			for (int i = 0; i < resources.size(); i++) {
				((GestureSceneBase) resources.elementAt(i)).onTouchEvent(ev);
			}
		}
	}

	/**
	 * One frame of events: each scene, from the top, checks its items from the end of their sorted
	 * order, so the held drags and sliders (ranks 3 and 2) come before the plain areas (1) and the
	 * whole-screen keys (0), and of one rank the area drawn last, on top. The first item that
	 * takes the touch hides it from the items and scenes after it.
	 */
	public void update() {
		boolean taken = false;
		for (int i = resources.size() - 1; i >= 0; i--) {
			GestureSceneBase scene = (GestureSceneBase) resources.elementAt(i);
			scene.flushEvents();
			for (int j = scene.countItems() - 1; j >= 0 && !taken; j--) {
				taken = scene.processItem(scene.getItem(j));
			}
			scene.flushPending();
		}
	}

	public void layout() {
	}

	/**
	 * Drops the touch areas; the scenes register them again while they paint.
	 */
	public void beginDraw() {
		for (int i = 0; i < resources.size(); i++) {
			((GestureSceneBase) resources.elementAt(i)).clearItems();
		}
	}

	public void drawBackground(ColorUtil g) {
		g.clear();
	}

	/**
	 * Leaves the surface in its default drawing state.
	 */
	public void drawForeground(ColorUtil g) {
		g.reset();
	}

	/**
	 * Paints every scene, bottom first.
	 */
	public void draw(ColorUtil g) {
		for (int i = 0; i < resources.size(); i++) {
			GestureSceneBase scene = (GestureSceneBase) resources.elementAt(i);
			scene.onAttach(g);
			scene.onPaint(g);
			scene.onDetach(g);
		}
	}

	/**
	 * Outlines the touch areas of every scene in red.
	 */
	public void drawOverlay(ColorUtil g) {
		g.setRgb(255, 0, 0);
		for (int i = 0; i < resources.size(); i++) {
			GestureSceneBase scene = (GestureSceneBase) resources.elementAt(i);
			int scale = scene.getScale();
			for (int j = 0; j < scene.countItems(); j++) {
				GestureTarget t = scene.getItem(j);
				g.drawRect(scene.getOffsetX() + t.x * scale / 100, scene.getOffsetY() + t.y * scale / 100, t.width * scale / 100, t.height * scale / 100);
			}
		}
	}
}
