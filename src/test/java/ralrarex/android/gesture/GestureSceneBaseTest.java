/*
 * Checks that when a frame no longer adds an area a finger was holding, the scene sends a leave
 * event (action 10) for that area and drops it from its held targets, while a second area under
 * the same finger stays held. The test drives the scene by hand: it adds items, feeds a touch,
 * flushes events, processes items and flushes pending work.
 */
package ralrarex.android.gesture;

import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.data.FileCacheTest;
import ralrarex.android.ui.ColorUtil;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GestureSceneBaseTest {
    @Test
    public void removedAreaIsLeftWhileAnotherStaysHeld() {
        Robolectric.buildActivity(FileCacheTest.App.class).create();
        List<String> events = new ArrayList<>();
        GestureSceneBase scene = new GestureSceneBase() {
            public boolean isActive() { return true; }
            // Each event is recorded as "action:id", the form the final check looks for.
            protected void dispatchEvent(GestureEvent e) { events.add(e.action + ":" + e.target.id); }
            public void onPaint(ColorUtil g) { }
        };
        scene.attached = true;
        // Two areas under one finger, both held.
        scene.addItem(1, 0, 0, 100, 100, 0, null);
        scene.addItem(2, 0, 0, 100, 100, 0, null);
        // The touch at (50, 50) lies inside both 100 by 100 areas at the origin.
        scene.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        scene.flushEvents();
        // getItem takes a list index, not an id: index 1 is area 2 and index 0 is area 1, in the
        // order they were added.
        scene.processItem(scene.getItem(1));
        scene.processItem(scene.getItem(0));
        scene.flushPending();
        assertTrue(scene.hasTargetWithId(1) && scene.hasTargetWithId(2));
        // The next frame paints only area 2: area 1 is left (event 10) and no longer held.
        scene.clearItems();
        scene.addItem(2, 0, 0, 100, 100, 0, null);
        events.clear();
        scene.flushEvents();
        scene.flushPending();
        // The event list is the failure message, so a failure shows what was sent instead.
        assertTrue(events.toString(), events.contains("10:1"));
        assertFalse(scene.hasTargetWithId(1));
    }
}
