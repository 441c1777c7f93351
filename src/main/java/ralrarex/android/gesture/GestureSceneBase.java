/*
 * Turns Android touch events into numbered GestureEvents for rectangular items that a scene
 * registers with addItem. onTouchEvent records a start and a current TouchPoint. On multi-touch
 * devices it also tracks pointer ids 0 and 1 and sums the change in the distance between them.
 * Each frame must call flushEvents, then processItem for the items, then flushPending. flushEvents
 * starts deferring touches and drops stale targets. processItem queues events per item in scene
 * coordinates. flushPending adds closing events, rebuilds the activeTargets and releasedTargets
 * lists, hands every event to dispatchEvent and replays the touches that were deferred.
 */
package ralrarex.android.gesture;

import android.os.Build;
import android.view.MotionEvent;

import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.IApplication;

// A base class for scenes using gesture events
public abstract class GestureSceneBase {
	
	/**
	 * Registered items in the order addItem added them, until flushEvents stably re-sorts them by
	 * GestureTarget.getDirection.
	 */
	private Vector items;
	/**
	 * Created lazily on the first multi-touch event, so a scene that never sees one never builds a
	 * tracker.
	 */
	private PointerTracker detector;
	/**
	 * Percentage zoom: every conversion divides by scale / 100, so 100 leaves coordinates
	 * unchanged and 200 halves them; 0 turns the divisions into infinity or NaN before the int
	 * casts.
	 */
	protected int scale;
	
	// View offset and size; the offset is subtracted from touch positions
	private int offsetX, offsetY;
	private int viewWidth, viewHeight;
	
	// Start and current touch coordinates
	private TouchPoint startPoint, currentPoint;
	/**
	 * Running sum of the change in distance between two pointers while both stay down; it resets
	 * to zero as soon as either one is missing.
	 */
	private int accumulatedScroll;
	
	// Two-finger gesture state
	private int[][] pointerPositions;
	/**
	 * Both pointer positions captured at the moment the second pointer appeared; pinch and scroll
	 * events use them as start points and hit-test items against them.
	 */
	private int[][] savedPositions;
	/**
	 * Set when a second pointer appears and cleared in flushPending, so one pinch event (11) can
	 * be queued per frame that saw the start.
	 */
	private boolean pinchPending;
	/**
	 * API level 7 is required for this multi-touch path; below it only the single-pointer
	 * TouchPoints are updated.
	 */
	private boolean multiTouchSupported;
	
	/**
	 * Pointer position in scene coordinates, refreshed by flushEvents whenever a current point
	 * exists.
	 */
	public int pointerX, pointerY;
	/**
	 * True after a frame whose current state was 0 or 2, meaning the touch is still in progress.
	 */
	private boolean pendingDrag;
	
	// Currently targeted items
	private Vector activeTargets;
	/**
	 * Targets that had an inside event in the last frame; processItem uses membership here to tell
	 * a continuing touch from a new one on the item.
	 */
	private Vector releasedTargets;
	
	// Events waiting to be dispatched
	private Vector pendingEvents;
	
	// Temporary queue for events within processItem
	private Vector eventQueue;
	
	// Touch events received while deferring are stored here and replayed after dispatch
	private Vector deferredEvents;
	/**
	 * While true, onTouchEvent only queues raw events, so the touch points stay fixed between
	 * flushEvents and flushPending.
	 */
	private boolean deferring;

	/**
	 * Gates addItem: items can only be registered between onAttach and onDetach.
	 */
	public boolean attached;
	/**
	 * Added to every tracked pointer's y before it is stored, so pinch and scroll positions sit 18
	 * pixels higher than the raw touch.
	 */
	int touchOffsetY = -18;
	
	protected GestureSceneBase() {
		items = new Vector();
		startPoint = new TouchPoint();
		currentPoint = new TouchPoint();
		activeTargets = new Vector();
		releasedTargets = new Vector();
		pendingEvents = new Vector();
		
		// Each slot is {x, y, pointer id}; an id of -1 marks the slot as empty, which is how the
		// distance checks tell whether two pointers are down.
		pointerPositions = new int[][] { new int[] { 0, 0, -1 }, new int[] { 0, 0, -1 } };
		savedPositions = new int[2][2];
		pinchPending = false;
		
		multiTouchSupported = Build.VERSION.SDK_INT >= 7;
		scale = 100;
		
		deferredEvents = new Vector();
		deferring = false;
		IApplication.getInstance().getProperty("microedition.platform");
	}
	
	/**
	 * Synchronized so that touches and the replay in flushPending do not interleave their updates
	 * to the shared touch state.
	 */
	public final synchronized void onTouchEvent(MotionEvent ev) {
		if (deferring) {
			deferredEvents.add(ev);
			return;
		}
		
		// The start point is only written while it is empty, so it keeps the first position of the
		// gesture while the current point follows each event.
		if (startPoint.isEmpty()) startPoint.update(this, ev);
		currentPoint.update(this, ev);
		
		if (!multiTouchSupported) return;
		
		int action = ev.getAction();
		// ACTION_CANCEL (3) or ACTION_OUTSIDE (4) ends any two-finger gesture by emptying both
		// slots and the accumulated scroll.
		if (action == 3 || action == 4) {
			pointerPositions[1][2] = -1;
			pointerPositions[0][2] = -1;
			accumulatedScroll = 0;
			return;
		}
		
		if (detector == null) detector = new PointerTracker(this);
		detector.update(ev);
		
		// The distance must be taken from the previous slot contents before the loop below
		// overwrites them, so the change between events can be measured.
		int prevDistance = -1;
		if (pointerPositions[0][2] != -1 && pointerPositions[1][2] != -1) {
			int dx = pointerPositions[1][0] - pointerPositions[0][0];
			int dy = pointerPositions[1][1] - pointerPositions[0][1];
			prevDistance = (int) Math.sqrt(dx * dx + dy * dy);
		}
		
		pointerPositions[1][2] = -1;
		pointerPositions[0][2] = -1;
		
		int pointerCount = detector.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			int pid = detector.getPointerId(i);
			// Only pointer ids 0 and 1 fit in the two slots; any further fingers are ignored.
			if (pid >= 2) continue;
			
			// Skip a pointer whose up action is being reported
			if (pid == 0 && (action & 6) == 6) continue;
			if (pid == 1 && (action & 262) == 262) continue;
			
			pointerPositions[pid][0] = (int) detector.getX(pid);
			pointerPositions[pid][1] = (int) detector.getY(pid) + touchOffsetY;
			pointerPositions[pid][2] = pid;
		}
		
		int distance = -1;
		if (pointerPositions[0][2] != -1 && pointerPositions[1][2] != -1) {
			int dx = pointerPositions[1][0] - pointerPositions[0][0];
			int dy = pointerPositions[1][1] - pointerPositions[0][1];
			distance = (int) Math.sqrt(dx * dx + dy * dy);
		}
		
		// The first event with both pointers down records their start positions and arms the pinch
		// event.
		if (prevDistance == -1 && distance != -1) {
			savedPositions[0][0] = pointerPositions[0][0];
			savedPositions[0][1] = pointerPositions[0][1];
			savedPositions[1][0] = pointerPositions[1][0];
			savedPositions[1][1] = pointerPositions[1][1];
			pinchPending = true;
		}
		
		if (prevDistance != -1 && distance != -1) {
			// For example, a distance that grows from 100 to 112 adds 12, and a shrinking distance
			// adds a negative amount.
			accumulatedScroll += distance - prevDistance;
		} else {
			accumulatedScroll = 0;
		}
	}
	
	public final boolean isKeyTargeted(int x, int y) {
		// Uses the same key form that GestureTarget.getKey builds from id and targetId.
		return containsTarget(releasedTargets, BitOps.joinLong(x, y));
	}
	
	protected final void flushEvents() {
		// Must run before processItem, because eventQueue is only created at the end of this
		// method.
		deferring = true;
		double scaleFactor = scale / 100.0F;
		
		pendingEvents.removeAllElements();
		
		// Pass 0 cleans activeTargets and pass 1 cleans releasedTargets. Each target whose key
		// matches no current item gets a type 10 event, which flushPending dispatches without
		// stamping pointer coordinates.
		for (int pass = 0; pass < 2; pass++) {
			Vector targets = pass == 0 ? activeTargets : releasedTargets;
			
			// Drop each target of the list that no registered item matches
			for (int j = targets.size() - 1; j >= 0; j--) {
				boolean notFound = true;
				for (int k = 0; k < items.size(); k++) {
					if (((TargetState) targets.elementAt(j)).key == ((GestureTarget) items.elementAt(k)).getKey()) {
						notFound = false;
						break;
					}
				}
				if (notFound) {
					pendingEvents.add(new GestureEvent(10, ((TargetState) targets.elementAt(j)).target));
					targets.removeElementAt(j);
				}
			}
		}
		
		// Sort items by the rank taken from their config mode
		for (int i = 0; i < items.size() - 1; i++) {
			// Bubble sort that swaps only when the earlier rank is strictly larger, so equal ranks
			// keep their registration order; ranks [2, 0, 1] become [0, 1, 2].
			for (int j = items.size() - 1; j > i; j--) {
				GestureTarget prev = (GestureTarget) items.elementAt(j - 1);
				GestureTarget curr = (GestureTarget) items.elementAt(j);
				if (prev.getDirection() > curr.getDirection()) {
					items.setElementAt(prev, j);
					items.setElementAt(curr, j - 1);
				}
			}
		}
		
		if (!currentPoint.isEmpty()) {
			// For example, at scale 200 with offsetX 50, a raw x of 250 becomes (250 - 50) / 2 =
			// 100.
			pointerX = (int) ((currentPoint.x - offsetX) / scaleFactor);
			pointerY = (int) ((currentPoint.y - offsetY) / scaleFactor);
		}
		
		eventQueue = new Vector();
	}
	
	public void onAttach(ColorUtil canvas) {
		attached = true;
	}
	
	public void onDestroy() {
		
	}
	
	public void onDetach(ColorUtil canvas) {
		attached = false;
	}
	
	public abstract boolean isActive();
	
	/**
	 * Queues this item's events into eventQueue and, if a two-finger gesture lies inside it, also
	 * queues pinch and scroll events. Hit tests use the item's x, y, width and height in scene
	 * coordinates.
	 */
	protected final boolean processItem(GestureTarget item) {
		if (currentPoint.isEmpty()) return false;
		
		double scaleFactor = scale / 100.0F;
		int curX = (int) ((currentPoint.x - offsetX) / scaleFactor);
		int curY = (int) ((currentPoint.y - offsetY) / scaleFactor);
		int startX = (int) ((startPoint.x - offsetX) / scaleFactor);
		int startY = (int) ((startPoint.y - offsetY) / scaleFactor);
		int touchState = currentPoint.state;
		GestureConfig config = item.config;
		
		// Ensure current point is inside item bounds
		if (!containsPoint(curX, curY, item.x, item.y, item.width, item.height)) return false;
		
		boolean startInside = containsPoint(startX, startY, item.x, item.y, item.width, item.height);
		// A key already in releasedTargets means the item was hit in the previous frame, so this
		// touch continues on it rather than starting fresh.
		boolean isReleased = containsTarget(releasedTargets, item.getKey());
		int heldIndex = indexOfTarget(activeTargets, item.getKey());
		indexOfTarget(releasedTargets, item.getKey());
		int oldSize = eventQueue.size();
		
		switch (touchState) {
		case 0:
			// On a down state an item that was not hit last frame gets event 2. If it is not yet
			// held, it also gets event 0 and a new state anchored at the current point.
			if (!isReleased) {
				eventQueue.add(new GestureEvent(2, item));
				if (heldIndex == -1) {
					eventQueue.add(new GestureEvent(0, item));
					activeTargets.add(new TargetState(this, item.getKey(), curX, curY, item));
					activeTargets.size();
				}
			}
			break;
			
		case 2: {
			if (isReleased) {
				if (heldIndex != -1) {
					TargetState state = (TargetState) activeTargets.elementAt(heldIndex);
					int moveX = 0, moveY = 0;
					
					// Step mode: the pixel delta from the anchor is cut into whole steps. With
					// anchor 100, x 137 and scaleX 10, moveX is 3 and the anchor moves to 130, so
					// the 7 left-over pixels count toward the next step.
					if (config != null && (config.scaleX > 0 || config.scaleY > 0)) {
						float deltaX = curX - state.anchorX;
						float deltaY = curY - state.anchorY;
						if (config.scaleX > 0) moveX = (int) deltaX / config.scaleX;
						if (config.scaleY > 0) moveY = (int) deltaY / config.scaleY;
					}
					
					if (moveX != 0 || moveY != 0) {
						// Step event with discrete step counts
						GestureEvent scrollEvent = new GestureEvent(8, item);
						scrollEvent.valueX = moveX;
						scrollEvent.valueY = moveY;
						eventQueue.add(scrollEvent);
						state.anchorX += config.scaleX * moveX;
						state.anchorY += config.scaleY * moveY;
					} else if (config != null && config.bounds != null) {
						// Grid cell event with the cell under the pointer
						GestureEvent dragEvent = new GestureEvent(9, item);
						int gridW, gridH;
						// The cell size is bounds[2] / bounds[4]. For example, with x 0, width 200
						// and 10 columns, each cell is 20 wide and x 130 lands in column 6.
						if (config.bounds[4] > 1) {
							gridW = config.bounds[2] / config.bounds[4];
							dragEvent.valueX = (curX - config.bounds[0]) / gridW;
						}
						if (config.bounds[5] > 1) {
							gridH = config.bounds[3] / config.bounds[5];
							dragEvent.valueY = (curY - config.bounds[1]) / gridH;
						}
						
						// With skipStart 2 and skipLength 3, columns 3 and 4 collapse onto 2 and
						// column 6 becomes 6 - 2 = 4, so the skipped run counts as one cell.
						if (7 < config.bounds.length) {
							int offset = config.bounds[6];
							int excludeSize = config.bounds[7];
							if (offset < dragEvent.valueX && dragEvent.valueX < offset + excludeSize) {
								dragEvent.valueX = offset;
							} else if (offset + excludeSize <= dragEvent.valueX) {
								dragEvent.valueX -= excludeSize - 1;
							}
							if (offset < dragEvent.valueY && dragEvent.valueY < offset + excludeSize) {
								dragEvent.valueY = offset;
							} else if (offset + excludeSize <= dragEvent.valueY) {
								dragEvent.valueY -= excludeSize - 1;
							}
						}
						// The result is clamped to 0 through count - 1, so a pointer past the grid
						// edge still reports the edge cell.
						if (dragEvent.valueX >= config.bounds[4]) dragEvent.valueX = config.bounds[4] - 1;
						if (dragEvent.valueX < 0) dragEvent.valueX = 0;
						if (dragEvent.valueY >= config.bounds[5]) dragEvent.valueY = config.bounds[5] - 1;
						if (dragEvent.valueY < 0) dragEvent.valueY = 0;
						eventQueue.add(dragEvent);
					} else {
						// Pixel delta event measured from the target's origin
						GestureEvent moveEvent = new GestureEvent(7, item);
						moveEvent.valueX = curX - state.originX;
						moveEvent.valueY = curY - state.originY;
						eventQueue.add(moveEvent);
					}
				} else {
					// The item was hit last frame but has no held state, so only event 4 is
					// queued.
					eventQueue.add(new GestureEvent(4, item));
				}
			} else {
				eventQueue.add(new GestureEvent(2, item));
				// A move entering the item starts tracking it only if the touch began inside it on
				// a down state. Any older state for the key is replaced by one anchored at the
				// current point.
				if (startInside && startPoint.state == 0) {
					// Touch started inside this item: start tracking it
					eventQueue.add(new GestureEvent(0, item));
					GestureEvent moveEvent = new GestureEvent(7, item);
					moveEvent.valueX = curX - startX;
					moveEvent.valueY = curY - startY;
					eventQueue.add(moveEvent);
					
					if (heldIndex != -1) {
						activeTargets.removeElementAt(heldIndex);
					}
					activeTargets.add(new TargetState(this, item.getKey(), curX, curY, item));
					activeTargets.size();
				}
			}
			break;
		}
		
		case 1:
		case 3:
			// On states 1 and 3 an item hit last frame gets event 5 if it is held, then event 1.
			if (isReleased) {
				if (heldIndex != -1) {
					eventQueue.add(new GestureEvent(5, item));
				}
				eventQueue.add(new GestureEvent(1, item));
			} else if (startInside && startPoint.state == 0) {
				eventQueue.add(new GestureEvent(0, item));
				eventQueue.add(new GestureEvent(5, item));
				eventQueue.add(new GestureEvent(1, item));
				eventQueue.add(new GestureEvent(3, item));
				eventQueue.add(new GestureEvent(6, item));
			} else {
				eventQueue.add(new GestureEvent(2, item));
				eventQueue.add(new GestureEvent(1, item));
				eventQueue.add(new GestureEvent(3, item));
			}
			break;
		}
		
		// Handle two-finger scroll/pinch
		if (multiTouchSupported && accumulatedScroll / scaleFactor != 0.0) {
			int p0x = (int) ((savedPositions[0][0] - offsetX) / scaleFactor);
			int p0y = (int) ((savedPositions[0][1] - offsetY) / scaleFactor);
			boolean p0Inside = containsPoint(p0x, p0y, item.x, item.y, item.width, item.height);
			int p1x = (int) ((savedPositions[1][0] - offsetX) / scaleFactor);
			int p1y = (int) ((savedPositions[1][1] - offsetY) / scaleFactor);
			boolean p1Inside = containsPoint(p1x, p1y, item.x, item.y, item.width, item.height);
			
			if (p0Inside && p1Inside) {
				int insertIdx = oldSize;
				// Skip past events that keep the pointer inside
				while (insertIdx < eventQueue.size() && ((GestureEvent) eventQueue.elementAt(insertIdx)).isInside()) {
					insertIdx++;
				}
				
				if (pinchPending) {
					GestureEvent pinchEvent = new GestureEvent(11, item);
					pinchEvent.amount = 0;
					pinchEvent.startPoints = new int[2][2];
					pinchEvent.currentPoints = new int[2][2];
					System.arraycopy(savedPositions[0], 0, pinchEvent.startPoints[0], 0, 2);
					System.arraycopy(savedPositions[1], 0, pinchEvent.startPoints[1], 0, 2);
					System.arraycopy(pointerPositions[0], 0, pinchEvent.currentPoints[0], 0, 2);
					System.arraycopy(pointerPositions[1], 0, pinchEvent.currentPoints[1], 0, 2);
					eventQueue.insertElementAt(pinchEvent, insertIdx);
					insertIdx++;
				}
				
				GestureEvent scrollEvent = new GestureEvent(12, item);
				// The distance change is scaled into scene units: a change of 30 pixels at scale
				// 150 gives 20.
				scrollEvent.amount = (int) (accumulatedScroll / scaleFactor);
				scrollEvent.startPoints = new int[2][2];
				scrollEvent.currentPoints = new int[2][2];
				System.arraycopy(savedPositions[0], 0, scrollEvent.startPoints[0], 0, 2);
				System.arraycopy(savedPositions[1], 0, scrollEvent.startPoints[1], 0, 2);
				System.arraycopy(pointerPositions[0], 0, scrollEvent.currentPoints[0], 0, 2);
				System.arraycopy(pointerPositions[1], 0, scrollEvent.currentPoints[1], 0, 2);
				eventQueue.insertElementAt(scrollEvent, insertIdx);
				
				accumulatedScroll = 0;
			}
		}
		
		// Returns false when mode bit 1 is set on the item
		if (item.hasFlag(1)) return false;
		return true;
	}
	
	/**
	 * Finishes a frame. The pendingEvents already present are the type 10 events from flushEvents,
	 * and pendingBase marks where this frame's own events begin.
	 */
	protected void flushPending() {
		double scaleFactor = scale / 100.0F;
		int pendingBase = pendingEvents.size();
		
		if (!currentPoint.isEmpty()) {
			int curX = (int) ((currentPoint.x - offsetX) / scaleFactor);
			int curY = (int) ((currentPoint.y - offsetY) / scaleFactor);
			
			// Insert events 3 and 6 for targets the pointer is no longer inside
			for (int j = releasedTargets.size() - 1; j >= 0; j--) {
				TargetState tgt = (TargetState) releasedTargets.elementAt(j);
				int insertPos = eventQueue.size();
				
				// Only the last queued event for the target counts. If it is an inside event
				// nothing is added; otherwise event 3, and event 6 for a held target, go right
				// after it, or at the end when the target has no event.
				for (int k = 0; k < eventQueue.size(); k++) {
					GestureEvent evt = (GestureEvent) eventQueue.elementAt(k);
					if (evt.target.getKey() == tgt.key) {
						insertPos = evt.isInside() ? -1 : k + 1;
					}
				}
				
				if (insertPos != -1) {
					GestureTarget item = findItemAt(tgt.id, tgt.targetId);
					if (item != null) {
						eventQueue.insertElementAt(new GestureEvent(3, item), insertPos);
						if (containsTarget(activeTargets, item.getKey())) {
							eventQueue.insertElementAt(new GestureEvent(6, item), insertPos + 1);
						}
					}
				}
			}
			releasedTargets.clear();
			
			// Rebuild targets from remaining items
			for (int j = 0; j < items.size(); j++) {
				GestureTarget item = (GestureTarget) items.elementAt(j);
				boolean hasRelease = false;
				for (int k = eventQueue.size() - 1; k >= 0; k--) {
					GestureEvent evt = (GestureEvent) eventQueue.elementAt(k);
					if (evt.target == item && evt.isInside()) {
						hasRelease = true;
						break;
					}
				}
				if (hasRelease) {
					releasedTargets.add(new TargetState(this, item.getKey(), curX, curY, item));
				}
			}
			
			// Remove active targets no longer in released list
			for (int j = activeTargets.size() - 1; j >= 0; j--) {
				TargetState tgt = (TargetState) activeTargets.elementAt(j);
				boolean found = false;
				for (int k = 0; k < releasedTargets.size(); k++) {
					if (tgt.key == ((TargetState) releasedTargets.elementAt(k)).key) {
						found = true;
						break;
					}
				}
				if (!found) {
					activeTargets.removeElementAt(j);
				}
			}
			
			pinchPending = false;
			for (int j = 0; j < eventQueue.size(); j++) {
				pendingEvents.add((GestureEvent) eventQueue.elementAt(j));
			}
			
			pendingDrag = currentPoint.state == 0 || currentPoint.state == 2;
			// Once the touch has ended, both lists are emptied so the next touch begins with no
			// carried-over targets.
			if (!pendingDrag) {
				releasedTargets.clear();
				activeTargets.clear();
			}
		}
		
		// Insert event 13 for each target still under the pointer
		for (int j = 0; j < releasedTargets.size(); j++) {
			TargetState tgt = (TargetState) releasedTargets.elementAt(j);
			
			int insertPos = -1;
			// Event 13 goes right after the first inside event queued in this frame, or at the end
			// when there is none.
			for (int k = pendingBase; k < pendingEvents.size(); k++) {
				if (((GestureEvent) pendingEvents.elementAt(k)).isInside()) {
					insertPos = k + 1;
					break;
				}
			}
			if (insertPos == -1) insertPos = pendingEvents.size();
			
			pendingEvents.insertElementAt(new GestureEvent(13, tgt.target), insertPos);
		}
		
		// Update pointer coordinates on existing events (except type 10)
		if (!currentPoint.isEmpty()) {
			int curX = (int) ((currentPoint.x - offsetX) / scaleFactor);
			int curY = (int) ((currentPoint.y - offsetY) / scaleFactor);
			for (int j = 0; j < pendingEvents.size(); j++) {
				GestureEvent evt = (GestureEvent) pendingEvents.elementAt(j);
				// Type 10 events concern removed targets and keep whatever coordinates they were
				// created with.
				if (evt.action != 10) {
					evt.x = curX;
					evt.y = curY;
				}
			}
		}
		
		// Dispatch all pending events to the handler
		while (pendingEvents.size() > 0) {
			GestureEvent evt = (GestureEvent) pendingEvents.firstElement();
			pendingEvents.removeElementAt(0);
			dispatchEvent(evt);
		}
		
		startPoint.state = -1;
		currentPoint.state = -1;
		// Deferring ends before the replay; otherwise each replayed event would simply be queued
		// again.
		deferring = false;
		
		// Replay touch events that arrived while deferring
		for (int j = 0; j < deferredEvents.size(); j++) {
			onTouchEvent((MotionEvent) deferredEvents.elementAt(j));
		}
		deferredEvents.removeAllElements();
	}
	
	/**
	 * Returns the first waiting event for the item id, of the given type or of any type when
	 * eventType is -1, or null if none matches.
	 */
	protected final GestureEvent findEventAt(int itemId, int eventType) {
		for (int i = 0; i < pendingEvents.size(); i++) {
			GestureEvent evt = (GestureEvent) pendingEvents.elementAt(i);
			if (evt.target.id == itemId && (eventType == -1 || evt.action == eventType)) {
				return evt;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as findEventAt, but matches the full key built from id and targetId.
	 */
	protected final GestureEvent findEventByKey(long targetKey, int eventType) {
		for (int i = 0; i < pendingEvents.size(); i++) {
			GestureEvent evt = (GestureEvent) pendingEvents.elementAt(i);
			if (evt.target.getKey() == targetKey && (eventType == -1 || evt.action == eventType)) {
				return evt;
			}
		}
		return null;
	}
	
	protected abstract void dispatchEvent(GestureEvent evt);
	
	/**
	 * Returns null when the scene is not attached. The arguments are stored in order as id, x, y,
	 * width, height and targetId, and config is kept as given.
	 */
	public final GestureTarget addItem(int x, int y, int width, int height, int userId, int flags, GestureConfig config) {
		if (!attached) return null;
		
		GestureTarget item = new GestureTarget();
		item.owner = this;
		item.id = x;
		item.x = y;
		item.y = width;
		item.width = height;
		item.height = userId;
		item.targetId = flags;
		item.config = config;
		items.add(item);
		return item;
	}
	
	/**
	 * Linear search for the first item whose id equals x and whose targetId equals y; null when
	 * none matches.
	 */
	public final GestureTarget findItemAt(int x, int y) {
		for (int i = 0; i < items.size(); i++) {
			GestureTarget item = (GestureTarget) items.elementAt(i);
			if (item.id == x && item.targetId == y) {
				return item;
			}
		}
		return null;
	}
	
	public final boolean hasTargetAt(int x, int y) {
		return containsTarget(activeTargets, BitOps.joinLong(x, y));
	}
	
	/**
	 * True when any held target state has this id, whatever its other key part is.
	 */
	public final boolean hasTargetWithId(int targetId) {
		for (int i = 0; i < activeTargets.size(); i++) {
			if (((TargetState) activeTargets.elementAt(i)).id == targetId) {
				return true;
			}
		}
		return false;
	}
	
	public final GestureTarget getItem(int index) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 through
		// countItems() - 1.
		return (GestureTarget) items.elementAt(index);
	}
	
	public final GestureTarget findItemById(int userId) {
		for (int i = 0; i < items.size(); i++) {
			GestureTarget item = (GestureTarget) items.elementAt(i);
			if (item.id == userId) {
				return item;
			}
		}
		return null;
	}
	
	public final int countItems() {
		return items.size();
	}
	
	public final void clearItems() {
		// Targets that still refer to removed items get a type 10 event in the next flushEvents.
		items.removeAllElements();
	}
	

	public final void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}
	
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	public final void setScale(int scale) {
		this.scale = scale;
	}
	
	/**
	 * Linear search that returns the first state with the key, or -1 when there is none.
	 */
	private static int indexOfTarget(Vector list, long key) {
		for (int i = 0; i < list.size(); i++) {
			if (((TargetState) list.elementAt(i)).key == key) {
				return i;
			}
		}
		return -1;
	}
	
	private static boolean containsTarget(Vector list, long key) {
		return indexOfTarget(list, key) != -1;
	}
	
	private static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
		// Half-open test: an item at x 10 with width 20 covers 10 through 29, so a point on the
		// right or bottom edge misses.
		return x <= px && px < x + w && y <= py && py < y + h;
	}
	
	/**
	 * Read after flushPending to learn whether the touch is still down or moving.
	 */
	public final boolean isPendingDrag() {
		return pendingDrag;
	}
	
	public abstract void onPaint(ColorUtil canvas);

	public int getScale() {
		return scale;
	}
	public final int getOffsetX() {
		return offsetX;
	}
	public final int getOffsetY() {
		return offsetY;
	}
	public final int getViewWidth() {
		return viewWidth;
	}
	public final int getViewHeight() {
		return viewHeight;
	}

	public final void setViewHeight(int height) {
		viewHeight = height;
	}
	
	public final synchronized void onPause() {
	}
}
