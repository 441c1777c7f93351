package game.menu;

import board.Tile2;
import board.TileMap;
import data.Crop;
import game.GameState;
import java.util.Vector;
import ralrarex.android.e.math.Vector3;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.DrawBounds;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Image;

/**
 * Map view panel that scrolls the city map with keys, screen-edge pointer scrolling or drag
 * inertia, and repaints its status bar and map overlay incrementally.
 */
public final class CityPanel extends GameForm {

	public int mode;
	public long startTime;
	/**
	 * Integer.MAX_VALUE means no rank-icon slide is running. Any other value counts the frames of
	 * the slide.
	 */
	private int flashFrame;
	public int cachedLevel;
	public int cachedStage;
	public int cachedRank;
	public int frameCount3;
	private int moveStreak;
	private int cooldown;
	private int scrollX;
	private int scrollY;
	private Vector3 dragOffset = new Vector3();
	public int maxSize;
	private boolean moveEnabled;
	private Vector3 drift = new Vector3();
	/**
	 * Integer.MAX_VALUE forces drawMapOverlay to repaint the whole map area instead of shifting
	 * it.
	 */
	private int dragStartX;
	private int dragStartY;
	private int cellSize;
	private int[] cellOffset = new int[2];
	private static final int[][] offsets;
	private static int viewWidth;
	private static int viewHeight;
	private boolean dirty;
	private ColorUtil overlayCanvas;

	/**
	 * Clamps the zoom to getPanelHeight()..200. It keeps the view centre fixed by moving the
	 * scroll by half the size change. Example: if the visible width grows from 240 to 300, scrollX
	 * drops by 30.
	 */
	private void applyZoom(int zoom) {
		cellOffset[0] = getPanelHeight();
		cellOffset[1] = 200;
		zoom = GameState.clampRange(zoom, cellOffset[0], cellOffset[1]);
		if (zoom != maxSize) {
			int width = getProgress();
			int height = getScaledViewHeight();
			maxSize = zoom;
			setViewPosition(scrollX - (getProgress() - width) / 2, scrollY - (getScaledViewHeight() - height) / 2);
			resetDistances();
		}
	}

	private boolean updateScroll() {
		int step;
		int diagStep;
		// Scrolling speeds up the longer a direction is held
		if (moveStreak <= 3) {
			step = 3;
			diagStep = 4;
		} else if (moveStreak <= 20) {
			step = 6;
			diagStep = 8;
		} else {
			step = 12;
			diagStep = 10;
		}
		boolean moveUp = gameStateInput.isPressed(131072);
		boolean moveDown = gameStateInput.isPressed(524288);
		boolean moveLeft = gameStateInput.isPressed(65536);
		boolean moveRight = gameStateInput.isPressed(262144);
		boolean edgeScroll;
		// With no direction key held, a held pointer near a screen edge scrolls the map
		if (!moveUp && !moveDown && !moveLeft && !moveRight && (mode == 1 || mode == 2 || mode == 3 || mode == 6) && theme.isKeyHeld(17) && !dirty && moveEnabled) {
			int pointerX = theme.pointerX;
			int pointerY = theme.pointerY;
			int maxX = viewWidth + 0;
			int maxY = viewHeight - 22;
			moveUp = pointerY < 0 + 48;
			moveRight = pointerX > maxX - 24;
			moveDown = pointerY > maxY + 24 - 24;
			moveLeft = pointerX < 0 + 24;
			edgeScroll = moveUp || moveRight || moveDown || moveLeft;
		} else {
			edgeScroll = false;
		}
		int deltaX = 0;
		int deltaY = 0;
		// Diagonals move half as far vertically as horizontally. With diagStep 8 that is 8 across
		// and 4 down.
		if (moveRight && moveUp) {
			deltaX = diagStep / 1;
			deltaY = -diagStep / 2;
		} else if (moveRight && moveDown) {
			deltaX = diagStep / 1;
			deltaY = diagStep / 2;
		} else if (moveLeft && moveUp) {
			deltaX = -diagStep / 1;
			deltaY = -diagStep / 2;
		} else if (moveLeft && moveDown) {
			deltaX = -diagStep / 1;
			deltaY = diagStep / 2;
		} else if (moveUp) {
			deltaX = 0;
			deltaY = -step;
		} else if (moveDown) {
			deltaX = 0;
			deltaY = step;
		} else if (moveRight) {
			deltaX = step;
			deltaY = 0;
		} else if (moveLeft) {
			deltaX = -step;
			deltaY = 0;
		}
		int prevX = gameState.data.intValues[4];
		int prevY = gameState.data.intValues[5];
		if (deltaX != 0 || deltaY != 0) {
			moveStreak++;
			int scrollDx;
			int scrollDy;
			// Edge scrolling moves the cursor and the view separately. The cursor stays 6 px
			// inside the map bounds, and the view is clamped so it never leaves the map.
			if (edgeScroll) {
				TileMap map = gameState.tileMap;
				int maxX = map.viewLeft + map.viewWidth;
				int maxY = map.viewTop + map.viewHeight;
				gameState.data.intValues[4] = GameState.clampRange(gameState.data.intValues[4] + deltaX, map.viewLeft, maxX - 6);
				gameState.data.intValues[5] = GameState.clampRange(gameState.data.intValues[5] + deltaY, map.viewTop, maxY - 6);
				scrollDx = map.viewLeft;
				scrollX = GameState.clampRange(deltaX + scrollX, scrollDx, maxX - getProgress());
				scrollDy = map.viewTop;
				scrollY = GameState.maxInt(deltaY + scrollY, scrollDy);
				scrollY = GameState.minInt(scrollY, maxY - getScaledViewHeight());
			} else {
				centerOn(deltaX + gameState.data.intValues[4], deltaY + gameState.data.intValues[5]);
			}
			// Any key or edge movement cancels the remaining drag inertia.
			dragOffset.set(0.0F, 0.0F, 0.0F);
		} else {
			moveStreak = 0;
			// Drag inertia uses X and Z as the screen axes and shrinks by 1.75 each frame. Only
			// the integer part moves the view. Example: from 7 the steps are 7, 4, 2, 1, 0, and
			// the offset is then reset to 0 below 0.5.
			if (dragOffset.getX() != 0.0F || dragOffset.getZ() != 0.0F) {
				drift.copyFrom(dragOffset);
				dragOffset.set(dragOffset.getX() / 1.75F, dragOffset.getY() / 1.75F, dragOffset.getZ() / 1.75F);
				if (Math.abs(dragOffset.getX()) < 0.5F) {
					dragOffset.resetX();
				}
				if (Math.abs(dragOffset.getZ()) < 0.5F) {
					dragOffset.resetZ();
				}
				int newX = (int) drift.getX();
				int newY = (int) drift.getZ();
				drift.add(-newX, 0.0F, -newY);
				if (mode == 1 || mode == 2 || mode == 3 || mode == 6) {
					centerOn(newX + gameState.data.intValues[4], newY + gameState.data.intValues[5]);
				} else {
					setViewPosition(newX + scrollX, newY + scrollY);
				}
				// A 40-frame cooldown starts once inertia has fully stopped.
				if (dragOffset.getX() == 0.0F && dragOffset.getZ() == 0.0F) {
					cooldown = 40;
				} else if (mode == 0 || mode == 4 || mode == 6 || mode == 5) {
					cooldown = 0;
				}
				// This returns true for every inertia frame, even one that moves 0 pixels.
				return true;
			}
		}
		// Only the cursor in intValues[4]/[5] counts as movement, not the scroll position.
		boolean moved = prevX != gameState.data.intValues[4] || prevY != gameState.data.intValues[5];
		if (moved) {
			cooldown = 40;
		} else {
			cooldown = GameState.maxInt(cooldown - 1, 0);
		}
		return moved;
	}

	/**
	 * Each section is redrawn only when its cached value differs, so setting a cache to -1 forces
	 * that section to be repainted.
	 */
	private void drawStatusBar() {
		ColorUtil barCanvas = gameStateInput.getCanvas(gameState.canvasHolder);
		Font font = barCanvas.getFont();
		Image skyImage = gameState.board.tileImages[gameState.board.sprites[5].getFrameRect(0, 0)[1]];
		// Outside Japanese, a level shown as 100 or more widens the layout by 10 px. This clears
		// all caches and repaints the bar background: a 26 px left cap, a tiled middle and a 2 px
		// right cap.
		if (!Localizer.isJapanese() && cachedLevel != gameState.data.intValues[0] && cachedLevel + 1 < 100 && 100 <= gameState.data.intValues[0] + 1) {
			cachedLevel = -1;
			cachedStage = -1;
			frameCount3 = -1;
			startTime = -1L;
			cachedRank = -1;
			barCanvas.setColor(ColorUtil.rgb(0, 0, 0));
			barCanvas.fillRect(0.0F, 0.0F, gameState.viewport.getWidth(), gameState.viewport.getHeight());
			int[] iconRect = gameState.board.sprites[5].getFrameRect(0, 0);
			barCanvas.drawRegion(skyImage, 0.0F, 0.0F, 0, 0, 26, iconRect[5]);
			int tileWidth;
			for (int column = 26; column < theme.getScreenWidth(); column += tileWidth) {
				tileWidth = GameState.clampRange(iconRect[4] - 2 - 26, 1, theme.getScreenWidth() - column);
				barCanvas.drawRegion(skyImage, column, 0.0F, 26, 0, tileWidth, iconRect[5]);
			}
			barCanvas.drawRegion(skyImage, theme.getScreenWidth() - 2, 0.0F, iconRect[4] - 2, 0, 2, iconRect[5]);
		}
		int extraPx = !Localizer.isJapanese() && 100 <= gameState.data.intValues[0] + 1 ? 10 : 0;
		if (cachedLevel != gameState.data.intValues[0]) {
			if (Localizer.isJapanese()) {
				barCanvas.drawRegion(skyImage, 26.0F, 7.0F, 26, 7, 36, 12);
				gameState.board.sprites[25].drawSprite(barCanvas, 49.0F, 7.0F, gameState.board.tileImages, 0);
				// Level and stage are stored zero-based and shown plus one.
				gameState.drawText(barCanvas, 24, String.valueOf(gameState.data.intValues[0] + 1), 46, 7, 0, 4);
			} else {
				barCanvas.drawRegion(skyImage, 40.0F + extraPx, 7.0F, 40 + extraPx, 7, 36, 12);
				gameState.board.sprites[25].drawSprite(barCanvas, 28.0F, 7.0F, gameState.board.tileImages, 0);
				gameState.drawText(barCanvas, 24, String.valueOf(gameState.data.intValues[0] + 1), 60 + extraPx, 7, 0, 4);
			}
			cachedLevel = gameState.data.intValues[0];
		}
		if (cachedStage != gameState.data.intValues[1]) {
			if (Localizer.isJapanese()) {
				barCanvas.drawRegion(skyImage, 62.0F, 7.0F, 62, 7, 34, 12);
				gameState.board.sprites[25].drawSprite(barCanvas, 83.0F, 7.0F, gameState.board.tileImages, 1);
				gameState.drawText(barCanvas, 24, String.valueOf(gameState.data.intValues[1] + 1), 80, 7, 0, 4);
			} else {
				barCanvas.drawRegion(skyImage, 80.0F + extraPx, 7.0F, 80 + extraPx, 7, 34, 12);
				gameState.board.sprites[25].drawSprite(barCanvas, 66.0F + extraPx, 7.0F, gameState.board.tileImages, 1);
				gameState.drawText(barCanvas, 24, String.valueOf(gameState.data.intValues[1] + 1), 98 + extraPx, 7, 0, 4);
			}
			cachedStage = gameState.data.intValues[1];
		}
		int currentTime = gameState.getGameTime();
		// Game time is in seconds. Example: 50400 gives hour 14, drawn as 2 with sprite frame 1
		// because it is not below 43200.
		int hour = currentTime / 3600;
		if (frameCount3 != hour) {
			int isNight;
			barCanvas.drawRegion(skyImage, 100.0F + extraPx, 3.0F, 100 + extraPx, 3, 35, 18);
			if (currentTime < 43200) {
				isNight = 0;
			} else {
				isNight = 1;
			}
			gameState.board.sprites[27].drawSprite(barCanvas, 100.0F + extraPx, 3.0F, gameState.board.tileImages, isNight);
			int displayHour = hour % 12;
			gameState.drawText(barCanvas, 29, String.valueOf(displayHour), 115 + extraPx, 12, 0, 4);
			gameState.drawText(barCanvas, 29, "00", 119 + extraPx, 12);
			gameState.board.sprites[29].drawSprite(barCanvas, 115.0F + extraPx, 12.0F, gameState.board.tileImages, 10);
			frameCount3 = hour;
		}
		if (flashFrame == Integer.MAX_VALUE) {
			int rank = GameState.tierOf(gameState.data.intValues[1]);
			// At night rank 4 replaces the stage tier.
			if (gameState.isNightTime()) {
				rank = 4;
			}
			if (cachedRank != rank) {
				gameState.board.sprites[37].drawSprite(barCanvas, 1.0F, 0.0F, gameState.board.tileImages, rank);
				cachedRank = rank;
			}
		} else {
			int topRank;
			int bottomRank;
			boolean isNight2 = gameState.isNightTime();
			if (isNight2) {
				topRank = 4;
				bottomRank = GameState.tierOf(gameState.data.intValues[1]);
			} else {
				topRank = GameState.tierOf(gameState.data.intValues[1]);
				bottomRank = 4;
			}
			// Slide the new rank icon in over the old one
			barCanvas.setClip(1.0F, 1.0F, 24.0F, 21.0F);
			flashFrame++;
			int offsetY = Interpolation.interpolateInt(0, 24, 15, flashFrame, 50);
			gameState.board.sprites[37].drawSprite(barCanvas, 1.0F, offsetY - 24, gameState.board.tileImages, topRank);
			gameState.board.sprites[37].drawSprite(barCanvas, 1.0F, offsetY, gameState.board.tileImages, bottomRank);
			if (flashFrame >= 15) {
				flashFrame = Integer.MAX_VALUE;
			}
			barCanvas.clearClip();
			cachedRank = -1;
		}
		if (startTime != gameState.data.longValues[0]) {
			barCanvas.drawRegion(skyImage, theme.getScreenWidth() - 5 - 100 + extraPx, 5.0F, 135, 5, 100 - extraPx, 14);
			// Negative money is drawn in red and right-aligned 8 px from the screen edge.
			if (gameState.data.longValues[0] >= 0L) {
				barCanvas.setColor(ColorUtil.rgb(255, 255, 255));
			} else {
				barCanvas.setColor(ColorUtil.rgb(255, 0, 0));
			}
			String moneyText = formatMoney("\u5143", gameState.data.longValues[0]);
			barCanvas.drawString(moneyText, theme.getScreenWidth() - 8 - font.stringWidth(moneyText), 6.0F);
			startTime = gameState.data.longValues[0];
		}
		gameStateInput.releaseCanvas(barCanvas);
	}

	private void drawMapOverlay() {
		// Nothing is redrawn unless the scroll position changed since the last draw.
		if (dragStartX != scrollX || dragStartY != scrollY) {
			ColorUtil mapCanvas = gameStateInput.getCanvas(overlayCanvas);
			// The static viewWidth/viewHeight hold the zoomed size only during drawing. The
			// finally block restores them even if drawing throws.
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			try {
				viewWidth = getProgress();
				viewHeight = getScaledViewHeight();
				int[][] dirtyRects;
				if (dragStartX == Integer.MAX_VALUE) {
					dirtyRects = new int[1][];
					dirtyRects[0] = new int[] { 0, 24, viewWidth, viewHeight };
				} else {
					// Shift the already drawn area and redraw only the uncovered strips
					int pixelDx = dragStartX - scrollX;
					int pixelDy = dragStartY - scrollY;
					int absDx = Math.abs(pixelDx);
					int absDy = Math.abs(pixelDy);
					int copyX = 0;
					int copyY = 24;
					int copyW = viewWidth;
					int copyH = viewHeight;
					copyW -= absDx;
					if (pixelDx < 0) {
						copyX += absDx;
					}
					copyH -= absDy;
					if (pixelDy < 0) {
						copyY += absDy;
					}
					// A shift larger than the view leaves nothing to copy, so the whole area is
					// redrawn.
					if (copyW < 0 || copyH < 0) {
						dirtyRects = new int[1][];
						dirtyRects[0] = new int[] { 0, 24, viewWidth, viewHeight };
					} else {
						mapCanvas.copyArea(copyX, copyY, copyW, copyH, pixelDx, pixelDy);
						Vector regions = new Vector();
						if (pixelDx < 0) {
							regions.addElement(new int[] { viewWidth - absDx, 24, absDx, viewHeight });
						} else if (pixelDx > 0) {
							regions.addElement(new int[] { 0, 24, absDx, viewHeight });
						}
						if (pixelDy < 0) {
							regions.addElement(new int[] { 0, 24 + viewHeight - absDy, viewWidth, absDy });
						} else if (pixelDy > 0) {
							regions.addElement(new int[] { 0, 24, viewWidth, absDy });
						}
						dirtyRects = new int[regions.size()][];
						for (int i = 0; i < regions.size(); i++) {
							dirtyRects[i] = (int[]) regions.elementAt(i);
						}
					}
				}
				dragStartX = scrollX;
				dragStartY = scrollY;
				for (int rectIndex = 0; rectIndex < dirtyRects.length; rectIndex++) {
					int[] rect = dirtyRects[rectIndex];
					mapCanvas.setClip((float) rect[0], (float) rect[1], (float) rect[2], (float) rect[3]);
					DrawBounds.set(rect[0], rect[1], rect[2], rect[3]);
					drawUnits(mapCanvas, rect[0], rect[1], rect[2], rect[3]);
					DrawBounds.clear();
					mapCanvas.clearClip();
				}
			} finally {
				gameStateInput.releaseCanvas(mapCanvas);
				viewWidth = savedWidth;
				viewHeight = savedHeight;
			}
		}
	}

	private void layoutItems() {
		int phase = gameState.data.intValues[24];
		// Stage 5 after the first level starts event 160 and forces phase 1.
		boolean isNight = gameState.data.intValues[0] > 0 && gameState.data.intValues[1] + 1 == 5;
		if (isNight) {
			gameState.startEvent(160, null, null);
			phase = 1;
		}
		gameState.setNightFlag(isNight);
		Vector orderedUnits = new Vector();
		for (int cropIndex = 0; cropIndex < gameState.crops.length; cropIndex++) {
			Crop crop = gameState.crops[cropIndex];
			// Matching crops are queued at the front in reverse crop order. Setting state 4 keeps
			// them from being queued again.
			if (crop.sellPrice == 1 && crop.state == 2 && crop.bonusLevel - 1 <= crop.progress) {
				orderedUnits.insertElementAt(new int[] { crop.maxHarvest, 0, crop.index, 0, 0 }, 0);
				crop.state = 4;
			}
		}
		int orderedCount = orderedUnits.size();
		// textValues[1] is a comma list of "&"-separated fields. A first field of 1 marks a bonus
		// slot.
		String[] landSlots = StringUtils.splitTrimmed(gameState.data.textValues[1], ",");
		int bonusCount = 0;
		for (int bonusIndex = 0; bonusIndex < landSlots.length; bonusIndex++) {
			String[] landFields = StringUtils.splitTrimmed(landSlots[bonusIndex], "&");
			if (Integer.parseInt(landFields[0]) == 1) {
				bonusCount++;
			}
		}
		// Each queued crop and bonus slot removes one item at random. Items without a slot are
		// preferred, and removal stops when every count is 0.
		for (int extra = orderedUnits.size() + bonusCount; extra > 0; extra--) {
			Vector validSlots = new Vector();
			for (int slotIndex = 0; slotIndex < gameState.itemCounts.length; slotIndex++) {
				if (gameState.itemCounts[slotIndex] > 0 && gameState.findSlot(slotIndex) == -1) {
					validSlots.addElement(new Integer(slotIndex));
				}
			}
			if (validSlots.size() == 0) {
				for (int slotIndex = 0; slotIndex < gameState.itemCounts.length; slotIndex++) {
					if (gameState.itemCounts[slotIndex] > 0) {
						validSlots.addElement(new Integer(slotIndex));
					}
				}
			}
			if (validSlots.size() == 0) {
				break;
			}
			int selected = ((Integer) validSlots.elementAt(GameState.randomBelow(validSlots.size()))).intValue();
			gameState.itemCounts[selected]--;
		}
		for (int itemIndex = 0; itemIndex < gameState.itemCounts.length; itemIndex++) {
			if (gameState.itemCounts[itemIndex] > 0) {
				for (int j = 0; j < gameState.itemCounts[itemIndex]; j++) {
					orderedUnits.addElement(new int[] { itemIndex, 0, -1, 0, 0 });
				}
			}
		}
		gameState.data.intValues[21] = orderedUnits.size();
		Tile2[] cropTiles = gameState.tileMap.getObjectsByKind(0);
		for (int tileIndex = 0; tileIndex < cropTiles.length; tileIndex++) {
			Tile2 tile = cropTiles[tileIndex];
			// Tiles whose linked unit points back to them also count toward intValues[21].
			if (tile.linkedUnit != null && tile.linkedUnit.tile == tile) {
				gameState.data.intValues[21]++;
			}
		}
		// Shuffle the entries after the ordered ones
		for (int i = orderedCount; i < orderedUnits.size(); i++) {
			int[] entry = (int[]) orderedUnits.elementAt(i);
			int swapIndex = GameState.randomBelow(orderedUnits.size() - orderedCount) + orderedCount;
			if (swapIndex != i) {
				orderedUnits.setElementAt(orderedUnits.elementAt(swapIndex), i);
				orderedUnits.setElementAt(entry, swapIndex);
			}
		}
		// Queued crops are spaced 15 plus randomBelow(10) apart from 0. Later entries start at 40
		// if any crops were queued, otherwise at 0.
		int yPos = 0;
		for (int idx = 0; idx < orderedCount; idx++) {
			int[] entry = (int[]) orderedUnits.elementAt(idx);
			entry[1] = yPos;
			gameState.layout.addElement(entry);
			yPos += GameState.randomBelow(10) + 15;
		}
		if (yPos != 0) {
			yPos = 40;
		}
		for (int idx = 0; idx < orderedCount; idx++) {
			orderedUnits.removeElementAt(0);
		}
		// The product is computed before dividing by 14. Example: 7 units at game time 28800 gives
		// 43200 + 7200 - 28800 = 21600, and spacing 21600*4/120 - 40 = 680.
		int totalTime = 43200 + orderedUnits.size() * 14400 / 14 - gameState.getGameTime();
		int spacing = (totalTime * 4 / 120 - yPos) / 1;
		if (gameState.data.textValues[1].length() > 0) {
			String[] slotEntries = StringUtils.splitTrimmed(gameState.data.textValues[1], ",");
			for (int slotIndex = 0; slotIndex < slotEntries.length; slotIndex++) {
				String[] landFields = StringUtils.splitTrimmed(slotEntries[slotIndex], "&");
				// Land slots are placed 8 apart from 0, with field 1 as the id and type flag 1.
				int[] entry = new int[] { Integer.parseInt(landFields[1]), slotIndex * 8, -1, 1, 0 };
				gameState.layout.addElement(entry);
				yPos += 8;
			}
		}
		int orderStart = gameState.layout.size();
		for (int i = 0; i < orderedUnits.size(); i++) {
			int[] entry = (int[]) orderedUnits.elementAt(i);
			int yValue;
			if (phase == 0) {
				yValue = yPos;
				if (i > 0) {
					yValue += GameState.randomBelow(spacing);
				}
			} else {
				yValue = yPos + i * 10;
			}
			// When intValues[18] is 0 every remaining entry starts at position 0.
			if (gameState.data.intValues[18] == 0) {
				yValue = 0;
			}
			if (phase > 0) {
				entry[4] = 1;
			}
			entry[1] = yValue;
			gameState.layout.addElement(entry);
		}
		// Sort the new entries by their position
		for (int i = orderStart; i < gameState.layout.size() - 1; i++) {
			for (int j = gameState.layout.size() - 1; j > i; j--) {
				int[] prev = (int[]) gameState.layout.elementAt(j - 1);
				int[] curr = (int[]) gameState.layout.elementAt(j);
				if (prev[1] > curr[1]) {
					gameState.layout.setElementAt(prev, j);
					gameState.layout.setElementAt(curr, j - 1);
				}
			}
		}
		// Move prioritized entries to the front of the new entries
		for (int priority = 0; priority < gameState.priorityOrder.length; priority++) {
			int target = gameState.priorityOrder[priority];
			if (target == -1) {
				continue;
			}
			for (int i = orderStart; i < gameState.layout.size(); i++) {
				int[] entry = (int[]) gameState.layout.elementAt(i);
				if (entry[0] == target) {
					if (i != orderStart) {
						Object slot = gameState.layout.elementAt(orderStart);
						gameState.layout.setElementAt(entry, orderStart);
						gameState.layout.setElementAt(slot, i);
					}
					orderStart++;
					break;
				}
			}
		}
		gameState.data.intValues[18] = GameState.minInt(gameState.data.intValues[18] + 1, Integer.MAX_VALUE);
		gameState.data.intValues[29] = 0;
	}
}
