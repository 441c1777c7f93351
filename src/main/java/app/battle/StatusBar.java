/*
 * Draws an on-screen keypad and status strip around the main panel and turns touches on it into
 * key presses, taps and layout switches. A single lazily created instance chooses one of three
 * layouts by mode. During each paint, onPaint places sprites, and each drawSlotFull call both
 * paints a slot and registers it as a gesture target through addItem. dispatchEvent then receives
 * events for those targets by slot id. It forwards them to Display key calls, toggles flags,
 * switches and saves the layout, and queues an Effect for tapped slots. Sprites come from the
 * static images array, which loadImages must fill before anything is painted.
 */
package app.battle;

import android.provider.Settings;

import game.GameState;
import game.menu.GameLoop;
import game.menu.MenuScreen;
import game.menu.SaveTransferForm;

import java.util.Calendar;

import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.GestureSceneBase;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.io.DataArchive;
import ralrarex.android.io.Localizer;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.app.config.AppConfig;

public final class StatusBar extends GestureSceneBase {
	/**
	 * Layout modes stored by setMode and by taps on slots 12 and 13. onPaint switches on them, and
	 * slots 2 and 8 to 11 and slot 9's gesture config also depend on MODE_NORMAL.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_BATTLE = 1;
	public static final int MODE_BUSY = 2;
	private int mode;
	/**
	 * Time in ms when slot 2 got action 0. Zero means no pending hold; it is zeroed after the form
	 * opens and on actions 6 and 10.
	 */
	private long lastTouchTime;

	// column indices of spriteCoords
	private static final short KEY_IMAGE = 0;
	private static final short KEY_X = KEY_IMAGE + 1;
	private static final short KEY_Y = KEY_X + 1;
	private static final short KEY_SX = KEY_Y + 1;
	private static final short KEY_SY = KEY_SX + 1;
	private static final short KEY_W = KEY_SY + 1;
	private static final short KEY_H = KEY_W + 1;

	/**
	 * Size 14 font for slot labels, set on the graphics at the start of each paint.
	 */
	private Font menuPanel;

	/**
	 * Decoded sheets indexed by the first column of spriteCoords; shared by all drawing and filled
	 * by loadImages.
	 */
	private static Image[] images;
	/**
	 * Array order fixes the image index: 0 and 1 are keypad sheets, and 2 holds the AM/PM marks,
	 * clock digits and battery sprites.
	 */
	private static String[] imageFiles = new String[] {
		"keypad01.png",
		"keypad02.png",
		"battery.png"
	};

	// width each image's coordinates are laid out for
	private static int[] imageSizes = new int[] {
		512,
		512,
		128
	};

	// {image, offset x, offset y, source x, source y, width, height}
	private static int[][] spriteCoords = new int[][] {
		{0, 0, 0, 0, 0, 320, 160},
		{1, 0, 0, 0, 0, 320, 65},
		{1, 0, 0, 0, 67, 320, 50},
		{1, 0, 0, 0, 117, 320, 90},
		{0, 0, 0, 1, 161, 73, 37},
		{0, -5, -7, 75, 161, 81, 47},
		{0, -1, 1, 237, 161, 73, 34},
		{0, 0, 0, 0, 198, 75, 20},
		{0, -5, -2, 320, 230, 82, 22},
		{0, -1, 0, 237, 196, 73, 17},
		{0, 0, 0, 321, 1, 110, 57},
		{0, 0, 0, 321, 59, 110, 57},
		{0, 0, 0, 321, 117, 57, 109},
		{0, 0, 0, 379, 117, 57, 109},
		{0, 0, 0, 157, 161, 78, 78},
		{0, 0, 0, 432, 13, 21, 19},
		{0, 0, 0, 454, 13, 20, 19},
		{0, 0, 0, 432, 0, 52, 12},
		{0, 0, 0, 432, 53, 52, 12},
		{0, 0, 0, 432, 65, 20, 12},
		{0, 0, 0, 452, 65, 21, 12},
		{1, -1, 0, 320, 0, 85, 46},
		{1, 1, 0, 320, 46, 85, 46},
		{2, 0, 0, 106, 1, 10, 5},
		{2, 0, 0, 106, 7, 10, 5},
		{2, 0, 0, 2, 1, 8, 10},
		{2, 0, 0, 12, 1, 8, 10},
		{2, 0, 0, 22, 1, 8, 10},
		{2, 0, 0, 32, 1, 8, 10},
		{2, 0, 0, 42, 1, 8, 10},
		{2, 0, 0, 52, 1, 8, 10},
		{2, 0, 0, 62, 1, 8, 10},
		{2, 0, 0, 72, 1, 8, 10},
		{2, 0, 0, 82, 1, 8, 10},
		{2, 0, 0, 92, 1, 8, 10},
		{2, 0, 0, 102, 1, 3, 10},
		{2, 0, 0, 0, 15, 21, 11},
		{2, 0, 0, 21, 15, 21, 11},
		{2, 0, 0, 42, 15, 21, 11},
		{2, 0, 0, 63, 15, 21, 11},
		{2, 0, 0, 84, 15, 21, 11},
		{2, 0, 0, 0, 27, 21, 11},
		{2, 0, 0, 21, 27, 21, 11},
		{2, 0, 0, 42, 27, 21, 11},
		{2, 0, 0, 63, 27, 21, 11},
		{2, 0, 0, 84, 27, 21, 11},
		{2, 0, 0, 0, 39, 21, 11},
		{2, 0, 0, 21, 39, 21, 11},
		{2, 0, 0, 42, 39, 21, 11},
		{2, 0, 0, 63, 39, 21, 11},
		{2, 0, 0, 84, 39, 21, 11},
	};

	// {padding left, padding right, padding top, padding bottom, background sprite, active sprite, inactive sprite}
	private static int[][] slotLayouts = new int[][] {
		{10, 10, 10, 10, 4, 5, 6},
		{10, 10, 10, 10, 4, 5, 6},
		{10, 10, 10, 10, 4, 5, 6},
		{10, 10, 0, 0, 10, 10, -1},
		{10, 10, 0, 20, 11, 11, -1},
		{30, 0, 10, 10, 12, 12, -1},
		{0, 30, 10, 10, 13, 13, -1},
		{0, 0, 0, 0, 14, 14, -1},
		{2, 2, 5, 5, 7, 8, 9},
		{2, 2, 5, 5, 7, 8, 9},
		{2, 2, 5, 5, 7, 8, 9},
		{2, 2, 5, 5, 7, 8, 9},
		{10, 10, 10, 10, 7, 8, 9},
		{10, 10, 10, 10, 7, 8, 9},
	};

	/**
	 * Left labels that, once lowercased, match one of these entries exactly switch the left key to
	 * slot 2 and add sprite 17 or 18 below it.
	 */
	private static String[] siteKeywords = new String[] {"\u7f51\u7ad9", "site", "web"};
	private static StatusBar instance;
	private IApplication app;
	private Display uiState;
	private EffectManager animator;
	/**
	 * Toggled by a tap on slot 11.
	 */
	protected boolean expanded;

	private StatusBar() {
		super();
		app = IApplication.getInstance();
		uiState = Display.getInstance();
		animator = EffectManager.getInstance();
		// Scale in percent, the base scale times 240/320 in integer steps; a base of 150 gives
		// 150*240/100 = 360, then 360*100/320 = 112.
		setScale(app.getBaseScale() * 240 / 100 * 100 / 320);
		menuPanel = new Font();
		menuPanel.setSize(14);
		setMode(MODE_NORMAL);
	}

	/**
	 * Decodes each sheet in imageFiles order. Any exception is dropped, leaving the failing entry
	 * and all later ones null.
	 */
	public static void loadImages(DataArchive reader) {
		try {
			images = new Image[imageFiles.length];
			for (int i = 0; i < images.length; i++) {
				images[i] = Image.decode(reader.getBytes(imageFiles[i]));
			}
		} catch (Exception e) {}
	}

	/**
	 * Draws the time right-aligned near dx: hour digits, a colon at dx-52, then two minute digits.
	 * It reads the system TIME_12_24 setting to choose between 12-hour and 24-hour output.
	 */
	private void drawClock(ColorUtil g, float dx, float dy) {
		Calendar cal = Calendar.getInstance();
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMin = cal.get(Calendar.MINUTE);
		String sReturn = Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24);

		boolean format12 = false;
		// An unset setting counts as 12-hour.
		if (sReturn == null) {
			format12 = true;
		} else if (sReturn.equals("12")) {
			format12 = true;
		}
		if (format12) {
			if (curHour < 12) {
				// AM mark
				drawSpriteAt(g, dx - 81, dy, 23);
			} else {
				// PM mark
				drawSpriteAt(g, dx - 81, dy + 5, 24);
			}
			// 15 becomes 3. Both 12 and 0 become 12.
			curHour = (curHour + 11) % 12 + 1;
		}

		// digit sprites 0-9 start at 25
		for (int i = 0; i < 2; i++) {
			// Digits go right to left, 9 units apart. For hour 15, 5 goes at dx-61 and 1 at dx-70.
			// The break keeps hour 0 in 24-hour mode to a single 0.
			drawSpriteAt(g, dx - 63 + 2 - i * 9, dy, 25 + (curHour % 10));
			curHour /= 10;
			if (curHour <= 0)
				break;
		}
		// colon
		drawSpriteAt(g, dx - 54 + 2, dy, 35);
		// Minutes always draw two digits with no break, so 7 shows as 07.
		for (int i = 0; i < 2; i++) {
			drawSpriteAt(g, dx - 40 + 2 - i * 9, dy, 25 + (curMin % 10));
			curMin /= 10;
		}
	}

	/**
	 * Draws a sprite's source rectangle, stretched to sx by sy, at dx,dy plus the sprite's own
	 * offset. Source values are laid out for the imageSizes width, so they are scaled by actual
	 * width over layout width and rounded. A 1024-wide keypad01 turns source x 75 into 150.
	 */
	private static void drawSprite(ColorUtil g, float dx, float dy, float sx, float sy, int spriteNo) {
		int[] spriteInfo = spriteCoords[spriteNo];
		Image image = images[spriteInfo[KEY_IMAGE]];
		float scale = (float) image.getWidth() / imageSizes[spriteInfo[KEY_IMAGE]];
		g.drawImage(image, dx + spriteInfo[KEY_X], dy + spriteInfo[KEY_Y], sx, sy, (int) (spriteInfo[KEY_SX]*scale+0.5f), (int) (spriteInfo[KEY_SY]*scale+0.5f), (int) (spriteInfo[KEY_W]*scale+0.5f), (int) (spriteInfo[KEY_H]*scale+0.5f));
	}

	/**
	 * Natural size comes from the table's width and height.
	 */
	private static void drawSpriteAt(ColorUtil g, float x, float y, int spriteNo) {
		int[] spriteInfo = spriteCoords[spriteNo];
		drawSprite(g, x, y, spriteInfo[KEY_W], spriteInfo[KEY_H], spriteNo);
		return;
	}

	/**
	 * Both wrappers paint and register the slot; drawSlot passes no key flags.
	 */
	private void drawSlot(ColorUtil g, int x, int y, int slotId) {
		drawSlotFull(g, x, y, slotId, 0, true);
	}
	private void drawSlotWithFlags(ColorUtil g, int x, int y, int slotId, int keypadFlags) {
		drawSlotFull(g, x, y, slotId, keypadFlags, true);
	}

	/**
	 * Paints slot slotId at x,y and, when gestureable and the slot has an active sprite, registers
	 * a touch target through addItem. With g null only the target is registered. With gestureable
	 * false, slots 3 to 7 draw nothing, other slots may draw their inactive sprite, and no target
	 * is added.
	 */
	private void drawSlotFull(ColorUtil g, int x, int y, int slotId, int keypadFlags, boolean gestureable) {
		int[] slotInfo = slotLayouts[slotId];
		int[] bgInfo = spriteCoords[slotInfo[4]];
		int bgSpriteId = slotInfo[4];

		int oldOffsetX = 0;
		int oldOffsetY = 0;
		// Turns x,y into absolute coordinates and clears the origin, so drawing and the addItem
		// rectangle share one frame. The finally block restores the origin even if drawing throws.
		if (g != null) {
			oldOffsetX = g.getOriginX();
			oldOffsetY = g.getOriginY();
			x += oldOffsetX;
			y += oldOffsetY;
			
			g.setOrigin(0, 0);
		}
		try {
			if (g != null) {
				switch (slotId) {
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Slots 3 to 7 draw only their active sprite, and only when
						// hasTargetWithId reports the slot.
						if (!gestureable || !hasTargetWithId(slotId) || slotInfo[5] == -1) {
						} else {
							drawSpriteAt(g, x, y, slotInfo[5]);
						}
					break;
					default:
						if (!gestureable) {
							// Disabled slots show their inactive sprite. Slots 2 and 8 to 11 in
							// MODE_NORMAL and rows whose inactive entry is -1 show nothing.
							if (!(
								(slotId == 2
								|| slotId == 8
								|| slotId == 9
								|| slotId == 10
								|| slotId == 11) && mode == MODE_NORMAL) && slotInfo[6] != -1) {
								drawSpriteAt(g, x, y, slotInfo[6]);
							}
						} else {
	
							// Background first, then the active sprite over it.
							drawSpriteAt(g, x, y, bgSpriteId);
	
							if (hasTargetWithId(slotId) && slotInfo[5] != -1) {
								drawSpriteAt(g, x, y, slotInfo[5]);
							}
	
							// Slots 0 and 2 show the left label and slot 1 the right one. The
							// debug slots use fixed words that still go through Localizer.
							String text = null;
							if (slotId == 0 || slotId == 2) {
								text = uiState.getLeftLabel();
							} else if (slotId == 1) {
								text = uiState.getRightLabel();
							} else if (slotId == 8) {
								text = "debug";
							} else if (slotId == 9) {
								text = "skip";
							} else if (slotId == 10) {
								text = "dialog";
							} else if (slotId == 11) {
								text = "hittest";
							}
							
							if (slotId == 12) {
								drawSpriteAt(g, x + 26, y + 4, 19);
							} else if (slotId == 13) {
								drawSpriteAt(g, x + 26, y + 4, 20);
							}
							if (text != null) {
								// The label is centered on the background sprite. Sprite 4 (73 by
								// 37, no offset) at x 5, y 7 gives wx = 36+5-1 = 40 and wy =
								// 18+7-1 = 24.
								int wx = (bgInfo[KEY_W] + bgInfo[KEY_X]) / 2 + x - 1;
								int wy = (bgInfo[KEY_Y] + bgInfo[KEY_H]) / 2 + y - 1;
								if (slotId == 2) {
									// blinking mark in front of the label
									drawSpriteAt(g, wx - 27, wy - 10, ((System.currentTimeMillis() % 800) < 400) ? 15 : 16);
									// Moves the label right to make room for the mark.
									wx += 12;
								}
								g.setColor(255, 255, 255);
								g.drawString(Localizer.localize(text), wx, wy, 34);
							}
						}
					break;
				}
			}
			// Only gestureable slots with an active sprite get a touch target.
			if (!gestureable) {
			} else if (slotInfo[5] != -1) {
				GestureTarget target;
				int[] spriteInfo = spriteCoords[slotInfo[5]];
				// touch area is the active sprite widened by the slot padding
				int sx = spriteInfo[KEY_W] + slotInfo[0] + slotInfo[1] - spriteInfo[KEY_X];
				int sy = spriteInfo[KEY_H] + slotInfo[2] + slotInfo[3] - spriteInfo[KEY_Y];

				// For slot 0 at 5,7, active sprite 5 (offset -5,-7, size 81 by 47) with padding 10
				// gives a rectangle at -10,-10 sized 106 by 74.
				int ox = x - slotInfo[0] + spriteInfo[KEY_X];
				int oy = y - slotInfo[2] + spriteInfo[KEY_Y];
				
				GestureConfig config = null;

				// Slots 3 to 6 and 10, and slot 9 in MODE_NORMAL, get a mode-1 GestureConfig; the
				// rest pass null.
				if (slotId == 3
					|| slotId == 4
					|| slotId == 5
					|| slotId == 6
					|| slotId == 10) {
					config = GestureConfig.createWithMode(1);
				}
				if (slotId == 9 && mode == MODE_NORMAL) {
					config = GestureConfig.createWithMode(1);
				}
				String routesPath = uiState.getRightLabel();
				Screen curScene = GameLoop.getInstance().getActiveScreen();
				// In MODE_BUSY, the right key whose label equals labelTexts[2] on a screen of
				// order 3 or 4 gets its target extended 10 units left and 30 units up. The right
				// and bottom edges stay where they were.
				if (mode == MODE_BUSY && slotId == 1 && routesPath.equals(GameState.labelTexts[2])) {
					if (curScene.order == 4 || curScene.order == 3) {
						sx += 10;
						oy -= 30;
						sy += 30;
						ox -= 10;
					}
				}
				target = addItem(slotId, ox, oy, sx, sy, keypadFlags, config);
				// addItem can return null, so the position is stored only on a returned target.
				if (target != null) {
					target.setOrder(x, y);	
				}
			}
		} finally {
			if (g != null) {
				g.setOrigin(oldOffsetX, oldOffsetY);
			}
		}
		return;
	}

	private void drawBattery(ColorUtil g, float dx, float dy) {
		// The charging sprite takes precedence over the level.
		if (app.isCharging()) {
			drawSpriteAt(g, dx, dy, 50);
		} else {
			// Levels of 93 and above already reach the top sprite, since 93*14/100 = 13.
			int batteryPercent = app.getBatteryLevel();
			// 0% maps to sprite 36, 50% to 43 and a full battery to 49; 50 is the charging sprite.
			drawSpriteAt(g, dx, dy, Math.min(batteryPercent * 14 / 100, 13) + 36);
		}
		return;
		
	}
	
	/**
	 * Created on the first call; the constructor sets scale, font and MODE_NORMAL.
	 */
	public static StatusBar getInstance() {
		if (instance == null) {
			instance = new StatusBar();
		}
		return instance;
	}

	@Override
	protected final void dispatchEvent(GestureEvent ev) {
		GestureTarget currentTarget = ev.target;
		int targetId = ev.target.id;
		int action = ev.action;

		switch (targetId) {
			case 2: {
				// Slot 2 handles both a tap on action 5 and a long hold timed from action 0.
				if (action == 5) {
					uiState.tapKey(currentTarget.targetId);
				}
				GameLoop loop = GameLoop.getInstance();
				Screen curScene = loop.getActiveScreen();
				if (action == 0) {
					lastTouchTime = System.currentTimeMillis();
				}
				// more than five seconds after the touch began, open the save transfer form
				if (action == 13 && lastTouchTime > 0 && hasTargetWithId(targetId) && curScene.order == 1 && System.currentTimeMillis() - lastTouchTime > 5000) {
					// Zeroing lastTouchTime keeps further action-13 events during the same hold
					// from pushing another form.
					lastTouchTime = 0;
					loop.pushScreen(null, new SaveTransferForm());
				}
				// Actions 10 and 6 cancel a pending hold.
				if (action == 10 || action == 6) {
					lastTouchTime = 0;
				}
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 10:
				// These slots press on action 0 and release on 6 or 10, so they act as held keys
				// rather than taps.
				if (action == 0) {
					uiState.pressKey(currentTarget.targetId);
				}
				if (action == 6 || action == 10) {
					uiState.releaseKey(currentTarget.targetId);
				}
				break;
			case 11:
				if (action == 5) {
					expanded = !expanded;
				}
				break;
			case 12:
				// switch the keypad layout and save it
				if (action == 5) {
					GameState manager = GameState.getInstance();
					mode = MODE_NORMAL;
					// ints[21] records the layout: 0 for normal, 1 for battle. If saving fails,
					// the exception is dropped and the new mode still applies.
					manager.graphicsCache.ints[21] = 0;
					try {
						manager.saveGame();
					} catch (Exception e) {

					}
				}
				break;
			// Slot 13 is drawn only in MODE_NORMAL and switches to the battle layout, saving 1.
			// Slot 12, drawn in MODE_BATTLE, switches back.
			case 13:
				if (action == 5) {
					GameState manager = GameState.getInstance();
					mode = MODE_BATTLE;
					manager.graphicsCache.ints[21] = 1;
					try {
						manager.saveGame();
					} catch (Exception e) {
	
					}
				}
				break;
			default:
				if (action == 5) {
					uiState.tapKey(currentTarget.targetId);
				}
			break;
		}
		
		// A tap on any slot with an active sprite, other than 12 and 13, queues an Effect placed
		// at the target's priority and order plus the sprite offset. Targets whose priority is
		// Integer.MAX_VALUE get none.
		if (action == 5 && currentTarget.priority != Integer.MAX_VALUE && slotLayouts[targetId][5] != -1 && targetId != 12 && targetId != 13) {
			int[] info = spriteCoords[slotLayouts[targetId][5]];
			float scale = (float) images[info[KEY_IMAGE]].getWidth() / imageSizes[info[KEY_IMAGE]];
			// Holds the on-screen size, then the source rectangle in actual image pixels,
			// unrounded unlike in drawSprite.
			float[] properties = new float[] {info[KEY_W], info[KEY_H], info[KEY_SX] * scale, info[KEY_SY] * scale, info[KEY_W] * scale, scale * info[KEY_H]};
			Object[] userDatas = new Object[]{images[info[KEY_IMAGE]], properties};
			float toSx = currentTarget.priority + info[KEY_X];
			float toSy = info[KEY_Y] + currentTarget.order;
			Effect e = new Effect(this, 0, toSx, toSy, currentTarget, userDatas);
			animator.add(e);
		}
		return;
	}

	@Override
	public final void onPaint(ColorUtil mainUI) {
		ColorUtil g = mainUI;
		
		GestureSceneBase mainPanel = MainScene.mainPanel;
		GameLoop loop = GameLoop.getInstance();

		try {
			g.setClip(getOffsetX(), getOffsetY(), getViewWidth(), getViewHeight());
			g.setScale(getScale());
			g.setFont(menuPanel);

			boolean isBadgeIcon = false;
			{
				String str = uiState.getLeftLabel().toLowerCase();
				for (int i = 0; i < siteKeywords.length; i++) {
					if (siteKeywords[i].equals(str)) {
						isBadgeIcon = true;
						break;
					}
				}
			}
			// View size in layout units: at scale 75, a 480-pixel-wide view is 480*100/75 = 640
			// units.
			int vx0 = getViewWidth() * 100 / getScale();
			int vy0 = getViewHeight() * 100 / getScale();

			// space above and below the main panel
			int withHeader = (mainPanel.getOffsetY() - getOffsetY()) * 100 / getScale();
			int withFooter = (getOffsetY() + getViewHeight() - (mainPanel.getOffsetY() + mainPanel.getViewHeight())) * 100 / getScale();

			// When the gap is at least the bar's 50 units, sprite 2 is stretched to fill it.
			// Otherwise it is drawn full height, shifted up so its bottom meets the main panel; a
			// 30-unit gap draws it at y -20.
			if (withHeader > 0) {
				int barHeight = spriteCoords[2][KEY_H];
				if (barHeight <= withHeader) {
					drawSprite(g, 0, 0, spriteCoords[2][KEY_W], withHeader, 2);
				} else {
					drawSprite(g, 0, withHeader - barHeight, spriteCoords[2][KEY_W], barHeight, 2);
				}
			}

			switch (mode) {
				case MODE_NORMAL:
					// Slot positions below are relative to the top of the footer gap.
					g.setOrigin(0, vy0 - withFooter);
					drawSpriteAt(g, 0, 0, 0);
					// Each direction and center slot passes its own flag value to addItem.
					drawSlotWithFlags(g, 104, 0, 3, 131072);
					drawSlotWithFlags(g, 106, 107, 4, 524288);
					drawSlotWithFlags(g, 79, 27, 5, 65536);
					drawSlotWithFlags(g, 186, 25, 6, 262144);
					drawSlotWithFlags(g, 121, 41, 7, 1048576);
					
					if (AppConfig.debug) {
						drawSlotWithFlags(g, 5, 80, 8, 1);
						drawSlotWithFlags(g, 243, 90, 10, 64);
						drawSlot(g, 243, 64, 11);
					}
					
					if (!isBadgeIcon) {
						// Left and right keys are touchable only with a non-empty label; an empty
						// label draws the inactive sprite with no target.
						drawSlotFull(g, 5, 7, 0, 2097152, uiState.getLeftLabel().length() > 0);
						drawSlotFull(g, 243, 7, 1, 4194304, uiState.getRightLabel().length() > 0);
					} else {
						// With a keyword label, slot 2 replaces slot 0 and is always touchable.
						drawSlotWithFlags(g, 5, 7, 2, 2097152);
						drawSlotFull(g, 243, 7, 1, 4194304, uiState.getRightLabel().length() > 0);
						if (Localizer.isJapanese()) {
							drawSpriteAt(g, 15, 48, 17);
						} else {
							drawSpriteAt(g, 15, 48, 18);
						}
					}

					drawClock(g, 320, 143);
					drawBattery(g, 292, 142);
					drawSlot(g, 5, withFooter - 28, 13);

					break;
				case MODE_BATTLE:
					g.setOrigin(0, vy0 - withFooter);
					// The 90-unit battle bar is stretched to a taller footer. A shorter footer
					// gets it at full height from the top, cut off by the clip.
					if (withFooter > 0) {
						int barHeight = spriteCoords[3][KEY_H];
						if (barHeight <= withFooter) {
							drawSprite(g, 0, 0, spriteCoords[3][KEY_W], withFooter, 3);
						} else {
							drawSprite(g, 0, 0, spriteCoords[3][KEY_W], barHeight, 3);
						}
					}
					if (!isBadgeIcon) {
						drawSlotFull(g, 5, 7, 0, 2097152, uiState.getLeftLabel().length() > 0);
						drawSlotFull(g, 243, 7, 1, 4194304, uiState.getRightLabel().length() > 0);
					} else {
						drawSlotWithFlags(g, 5, 7, 2, 2097152);
						drawSlotFull(g, 243, 7, 1, 4194304, uiState.getRightLabel().length() > 0);
						if (Localizer.isJapanese()) {
							drawSpriteAt(g, 15, 48, 17);
						} else {
							drawSpriteAt(g, 15, 48, 18);
						}
					}
					// only when the screen has room for the full keypad
					if (app.getScreenHeight() - mainPanel.getScale() * 240 / 100 >= getScale() * 160 / 100) {
						drawSlot(g, 122, withFooter - 28, 12);
					}

					break;
				case MODE_BUSY:
					// Busy layout anchors two 85 by 46 bar sprites at the bottom corners of the
					// view, with the keys drawn 7 units below their top.
					int barX = vx0 - 85;
					int barY = vy0 - 46;
					drawSpriteAt(g, 0, barY, 21);
					drawSpriteAt(g, barX, barY, 22);
					int rightX = barX + 9;
					int keyY = barY + 7;
					if (!isBadgeIcon) {
						drawSlotFull(g, 3, keyY, 0, 2097152, uiState.getLeftLabel().length() > 0);
						drawSlotFull(g, rightX, keyY, 1, 4194304, uiState.getRightLabel().length() > 0);
					} else {
						drawSlotWithFlags(g, 3, keyY, 2, 2097152);
						drawSlotFull(g, rightX, keyY, 1, 4194304, uiState.getRightLabel().length() > 0);
						if (Localizer.isJapanese()) {
							drawSpriteAt(g, 13, keyY - 20, 17);
						} else {
							drawSpriteAt(g, 13, keyY - 20, 18);
						}
					}
					Screen screen = loop.getActiveScreen();
					// Clock and battery show only over a popup screen of order 4; the cast expects
					// every order 4 screen to be a MenuScreen.
					if (screen.order == 4 && ((MenuScreen) screen).isPopupScene()) {
						drawClock(g, vx0 + 2, keyY - 20 + 1);
						drawBattery(g, vx0 + 2 - 28, keyY - 20);
					}
					break;
				}
		} catch (Exception e) {
			
		} finally {
			g.setScale(100);
			g.reset();
		}
		
		return;
	}

	@Override
	public final boolean isActive() {
		return false;
	}

	/**
	 * Only stores the mode; only the slot 12 and 13 handlers also write ints[21] and save.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}
	public final int getMode() {
		return this.mode;
	}
}
