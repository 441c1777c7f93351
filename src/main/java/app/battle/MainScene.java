/*
 * Sets up and lays out the battle screen's two panels, an EffectLayer main view and a StatusBar,
 * and draws the shared effects over them. initialize must run before layout, draw or drawOverlay,
 * because it creates the singleton, assigns the static panel fields, records the start-up
 * orientation, registers with Display and loads panel images from system.dat. layout recomputes
 * panel sizes, the status bar mode and popup visibility from the current window size, and discards
 * the effects of any panel whose size changed. draw renders the panels, then each effect by kind,
 * then advances all effects so that ended ones are removed.
 */
package app.battle;

import android.graphics.Matrix;

import board.Tile;
import board.Unit;
import data.Stage;
import game.GameState;
import game.menu.GameLoop;
import ralrarex.android.data.ResourceLoader;
import ralrarex.android.gesture.ResourceSet;
import ralrarex.android.io.DataArchive;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Sprite;

public final class MainScene extends ResourceSet {
	private MainScene() {
	}

	/**
	 * Only the first call does anything; later calls keep the existing instance and panels.
	 */
	public static void initialize() {
	    if (instance == null) {
	        instance = new MainScene();
	        IApplication application = IApplication.getInstance();
	        if (!application.isPortraitDefault()) {
	            // reversed is true when the start-up window's shape matches the device's default
	            // orientation: wider than high on a landscape-default device, or higher than wide
	            // on a portrait-default one.
	            instance.reversed = (application.getWidth() > application
	                    .getHeight());
	        } else {
	            instance.reversed = (application.getWidth() < application
	                    .getHeight());
	        }
	        Display.getInstance().addListener(instance);
	        DataArchive archive = null;
	        // Load failures are swallowed, so the panels are still created without their images;
	        // an archive that did open is always cleared.
	        try {
	            archive = new DataArchive(ResourceLoader.load("system.dat"));
	            EffectLayer.loadSprites(archive);
	            StatusBar.loadImages(archive);
	        } catch (Exception ex) {
	        } finally {
	            if (archive != null) {
	                archive.clear();
	            }
	        }
	        // The static panel fields are assigned only here and are read by layout, draw and
	        // drawOverlay.
	        instance.resources.add(mainPanel = EffectLayer.getInstance());
	        instance.resources.add(subPanel = StatusBar.getInstance());
	    }
	}

	@Override
	public final void layout() {
		final GameState state = GameState.getInstance();
		final Display display = Display.getInstance();
		final EffectManager effectManager = EffectManager.getInstance();
		final Screen screen = GameLoop.getInstance().getScreen(0);
		final IApplication am = IApplication.getInstance();

		int clientWidth = am.getWidth();
		int clientHeight = am.getHeight();
		int displayWidth = Display.getDisplayWidth();
		int displayHeight = display.getDisplayHeight();
		// the orientation no longer matches the one seen at start-up
		boolean swapAxes;
		// reversed selects which test applies: with it set, width must be <= height on a
		// portrait-default device (>= on a landscape-default one); without it, the opposite. E.g.
		// portrait default, reversed true and 480x800 swaps; a square window always swaps.
		if ((reversed || (!am.isPortraitDefault() ? clientWidth <= clientHeight
				: clientWidth >= clientHeight))
				&& (!reversed || (!am.isPortraitDefault() ? clientWidth >= clientHeight
						: clientWidth <= clientHeight)))
			swapAxes = true;
		else
			swapAxes = false;
		if (swapAxes) {
			// Only the width values are replaced by the heights; the height values stay as they
			// are.
			displayWidth = displayHeight;
			clientWidth = clientHeight;
		}
		int oldViewWidth = mainPanel.getViewWidth();
		int oldViewHeight = mainPanel.getViewHeight();
		int oldSubPanelWidth = subPanel.getViewWidth();
		int oldSubPanelHeight = subPanel.getViewHeight();
		int scale_left = mainPanel.getScale();
		int scale_top = subPanel.getScale();
		// The main panel starts as a square of 240 units times its percentage scale, e.g. scale
		// 150 gives 360x360.
		mainPanel.setViewSize(scale_left * 240 / 100, scale_left
				* 240 / 100);
		subPanel
				.setViewSize(mainPanel.getViewWidth(), displayWidth);
		// At status bar scale 100 these are a default height of 160, a mode-1 cap of 90 and a
		// minimum free space of 40.
		int defaultSubHeight = scale_top * 160 / 100;
		int maxSubHeight = scale_top * 90 / 100;
		int minFree = scale_top * 40 / 100;
		// The free space is measured against clientWidth, which holds the client height after a
		// swap.
		int free = clientWidth - mainPanel.getViewHeight();
		int subPanelMode;
		// Mode 2 when less than the minimum is free, mode 1 when less than the default height;
		// otherwise the mode comes from ints[21], or 0 when that is unavailable.
		if (free < minFree)
			subPanelMode = 2;
		else if (free < defaultSubHeight)
			subPanelMode = 1;
		else if (state.graphicsCache != null
				&& state.graphicsCache.ints != null)
			subPanelMode = state.graphicsCache.ints[21];
		else
			subPanelMode = 0;
		if (subPanelMode != subPanel.getMode())
			subPanel.setMode(subPanelMode);
		// E.g. at scale 100 with 100 free, 100 is at least 40 but below 160, so mode 1 applies.
		int subPanelHeight;
		if (subPanelMode == 0)
			subPanelHeight = defaultSubHeight;
		else if (subPanelMode == 1) {
			// Mode 1 takes the free space minus the display's bar height, capped at maxSubHeight:
			// free 150 and bar 30 give 120, capped to 90 at scale 100.
			subPanelHeight = free - display.getBarHeight();
			if (subPanelHeight >= maxSubHeight)
				subPanelHeight = maxSubHeight;
		} else {
			// Any mode other than 0 or 1, including values taken from ints[21], gets no
			// status height.
			subPanelHeight = 0;
		}

		subPanel.setViewHeight(subPanelHeight);
		// The popup is wanted in mode 2, or when main panel height, status height and bar height
		// together exceed clientWidth, but never while the display's panel is visible.
		boolean popup;
		if (subPanelMode == 2)
			popup = true;
		else if (mainPanel.getViewHeight() + subPanelHeight
				+ display.getBarHeight() > clientWidth)
			popup = true;
		else
			popup = false;
		if (popup
				&& Display.getInstance().isPanelVisible())
			popup = false;
		// Popup visibility is changed only when it differs; the display size is read again below,
		// after the popup state has been applied.
		if (popup != display.isPopupVisible())
			display.setPopupVisible(popup);
		displayWidth = Display.getDisplayWidth();
		displayHeight = display.getDisplayHeight();
		// In mode 2 the main panel fills the whole display from the origin.
		if (subPanelMode == 2) {
			mainPanel.setViewSize(displayWidth, displayHeight);
			mainPanel.setOffset(0, 0);
		} else {
			// The main panel takes the height left above the status bar, capped at 310 scaled
			// units unless screen 0's order is 2, centred horizontally with its bottom at
			// displayHeight minus the status height. E.g. scale 100, a 600x800 display and status
			// height 90: height 710 is capped to 310, offset (180, 400).
			int maxMainHeight = scale_left * 310 / 100;
			mainPanel.setViewHeight(displayHeight
					- subPanelHeight);
			if (screen.order != 2
					&& mainPanel.getViewHeight() > maxMainHeight)
				mainPanel.setViewHeight(maxMainHeight);
			mainPanel.setOffset((displayWidth - mainPanel
					.getViewWidth()) / 2, displayHeight
					- (subPanelHeight + mainPanel.getViewHeight()));
		}
		subPanel.setViewSize(displayWidth, displayHeight);
		subPanel.setOffset((displayWidth - subPanel
				.getViewWidth()) / 2, 0);
		// A negative top offset is clamped so the main panel never starts above the display.
		if (mainPanel.getOffsetY() < 0)
			mainPanel
					.setOffset(mainPanel.getOffsetX(), 0);
		// Effects are drawn relative to their panel's offset and scale, so a panel whose size
		// changed during this layout loses its effects.
		if (oldSubPanelWidth != subPanel.getViewWidth()
				|| oldSubPanelHeight != subPanel.getViewHeight())
			effectManager.removeFor(subPanel);
		if (oldViewWidth != mainPanel.getViewWidth()
				|| oldViewHeight != mainPanel.getViewHeight())
			effectManager.removeFor(mainPanel);
	}

	/**
	 * Clears to black, clips to the display and lets the base class draw the panels before the
	 * effects are drawn over them.
	 */
	@Override
	public final void draw(ColorUtil colorUtil) {
		Display display = Display.getInstance();
		EffectManager effectManager = EffectManager.getInstance();
		colorUtil.setBackground(0, 0, 0);
		colorUtil.setClip(0.0f, 0.0f,
				display.getDisplayWidth(), display
						.getDisplayHeight());
		super.draw(colorUtil);
		// An exception while drawing one effect, such as a payload of the wrong type, is swallowed
		// so that the remaining effects still draw.
		for (int i = 0; i < effectManager.effects.size(); i++) {
			try {
				Effect effect = (Effect) effectManager.effects
						.elementAt(i);
				float scale = effect.target.getScale() / 100.0f;
				// This is the same 50 ms tick count Effect.update uses, so every effect draws at
				// most ticks 0 to 7.
				int timeIndex = (int) (System.currentTimeMillis() - effect.startMillis) / 50;
				if (effect.kind == 0) {
					// Kind 0: the payload is {Sprite, float[]}, where elements 0 and 1 are the
					// drawn size and elements 2 to 5 are rounded and passed as the source region.
					// The alpha falls from 160 by 18 per tick, so tick 3 gives 106.
					Object payloadArray[] = (Object[]) effect.payload;
					Sprite sprite = (Sprite) payloadArray[0];
					float spriteInfo[] = (float[]) payloadArray[1];
					int alpha = 160 - 18 * timeIndex;
					if (alpha > 0) {
						// The image grows by 2.5 scaled units per tick; half of the growth is
						// subtracted from each coordinate so that it stays centred on the same
						// point.
						float zoom = 2.5f * (float) timeIndex * scale;
						float fx = effect.target.getOffsetX()
								+ effect.x * scale - zoom / 2.0f;
						float fy = effect.target.getOffsetY()
								+ effect.y * scale - zoom / 2.0f;
						float dw = spriteInfo[0] * scale;
						float dh = spriteInfo[1] * scale;
						// Each faded draw is followed by setBlend(0, 255, 0), so the next drawing
						// does not keep this effect's blend.
						colorUtil.setBlend(1, alpha, 255 - alpha);
						colorUtil.drawImage(sprite, fx, fy, dw
								+ zoom, dh + zoom,
								(int) (spriteInfo[2] + 0.5f),
								(int) (spriteInfo[3] + 0.5f),
								(int) (spriteInfo[4] + 0.5f),
								(int) (spriteInfo[5] + 0.5f));
						colorUtil.setBlend(0, 255, 0);
					}
				} else if (effect.kind == 1) {
					// Kind 1 draws part (1, 0) of atlas 4: frame[1] picks the image, [2] to [5]
					// the source values, [4] and [5] the size, and [6] and [7] an offset added to
					// the position. The alpha starts at 180 and drops 20 per tick, still 40 at
					// tick 7.
					GameState state = GameState.getInstance();
					int frame[] = state.sprites.atlases[4]
							.getPart(1, 0);
					int alpha = 180 - 20 * timeIndex;
					if (alpha > 0) {
						float zoom = 3 * timeIndex * scale;
						float fx = effect.target.getOffsetX()
								+ (effect.x + frame[6]) * scale
								- zoom / 2.0f;
						float fy = effect.target.getOffsetY()
								+ (effect.y + frame[7]) * scale
								- zoom / 2.0f;
						float dw = (float) frame[4] * scale;
						float dh = (float) frame[5] * scale;
						colorUtil.setBlend(1, alpha, 255 - alpha);
						colorUtil.drawImage(
								state.sprites.images[frame[1]],
								fx, fy, dw + zoom, dh + zoom,
								frame[2], frame[3], frame[4],
								frame[5]);
						colorUtil.setBlend(0, 255, 0);
					}
				} else if (effect.kind == 2) {
					GameState state = GameState.getInstance();
					// Kind 2 redraws the unit enlarged and fading, only while it is a ground unit,
					// still in state.units, and has a draw command of type 1; that command's
					// elements 5 and 6 give the position, and 3 and 4 are passed on to drawUnit.
					Unit unit = (Unit) effect.payload;
					
					if (unit.isGroundUnit()
							&& state.units.indexOf(unit) != -1
							&& unit.commandCount > 0) {
					    // first pending entry whose type is 1
					    int szUnitData[] = null;
					    for (int i2 = 0; i2 < unit.commandCount; i2++) {
					        if (unit.drawCommands[i2][0] == 1) {
					            szUnitData = unit.drawCommands[i2];
					            break;
					        }
					    }
					    
					    if (szUnitData != null) {
                            // The alpha stays positive for every tick an effect lives (tick 7
                            // gives 23), while the zoom grows from 2.0 by 0.3 per tick.
                            int alpha = 128 - 15 * timeIndex;
                            if (alpha > 0) {
                                int frame[] = unit.bounds();
                                if (frame != null) {
                                    // The canvas matrix and the filtering flag are restored in
                                    // finally, so a failure inside the transformed draw does not
                                    // leave them changed.
                                    Matrix savedMatrix = colorUtil.getMatrix();
                                    boolean bFiltered = colorUtil.isFiltering();
                                    Matrix mtx = null;
                                    float zoom = 2.0f + 0.3f * timeIndex;
                                    try {
                                        float scaleFromWindow = (float) state.statusInfo.maxSize / 100;
                                        // The steps apply in order: scale to the panel, move to
                                        // its offset, zoom about the unit's screen point, scale by
                                        // statusInfo.maxSize percent about the panel origin, then
                                        // shift down by scale times 24 times one minus that
                                        // factor; maxSize 80 shifts by 4.8 times scale.
                                        mtx = new Matrix();
                                        mtx.postScale(scale, scale);
                                        mtx.postTranslate(effect.target.getOffsetX(),
                                                effect.target.getOffsetY());

                                        int nDestX = (int) (scale * szUnitData[5]) + effect.target.getOffsetX();
                                        // The zoom centre is raised above the command's y by half
                                        // of bounds element 3.
                                        int nDestY = (int) (scale * (szUnitData[6] - frame[3] / 2)) + effect.target.getOffsetY();
                                        mtx.postScale(zoom, zoom, nDestX, nDestY);
                                        
                                        mtx.postScale(scaleFromWindow,
                                                scaleFromWindow,
                                                effect.target.getOffsetX(),
                                                effect.target.getOffsetY());
                                        mtx.postTranslate(
                                                0.0f,
                                                scale * (24.0f * (1.0f - scaleFromWindow)));

                                        colorUtil.setMatrix(mtx);
                                        colorUtil.setBlend(1, alpha, 255 - alpha);
                                        colorUtil.setFiltering(true);
                                        
                                        state.drawUnit(
                                                colorUtil,
                                                szUnitData[5],
                                                szUnitData[6],
                                                szUnitData[3],
                                                szUnitData[4],
                                                unit);

                                        colorUtil.setBlend(0, 255, 0);
                                    } finally {
                                        colorUtil.setFiltering(bFiltered);
                                        colorUtil.setMatrix(savedMatrix);
                                    }
                                }
                            }
					    }
					}
                    
				} else if (effect.kind == 3) {
					GameState state = GameState.getInstance();
					// Kind 3: the payload is {tileX, tileY, facility index}. The anchor lies 30
					// and 15 units past the tile's projected position, moved by half of the
					// getMaxWidth and getMaxHeight footprint in 30 by 15 steps and raised by
					// waveDelay; a 1x1 footprint adds nothing beyond (30, 15).
					int dataArray[] = (int[]) effect.payload;
					int posx = dataArray[0];
					int posy = dataArray[1];
					Stage stage = state.facilityTypes[dataArray[2]];
					int sx = GameState.tileX(posx, posy)
							+ state.statusInfo.offsetX();
					int sy = GameState.tileY(posx, posy)
							+ state.statusInfo.offsetY();
					int xx = sx
							+ 30
							+ ((-(stage.getMaxWidth() - 1) + (stage
									.getMaxHeight() - 1)) * 30) / 2;
					int yy = sy
							+ 15
							+ ((-(stage.getMaxWidth() - 1) - (stage
									.getMaxHeight() - 1)) * 15) / 2
							- stage.waveDelay;
					// The alpha falls from 128 by 15 per tick while the zoom grows by 5% per tick,
					// so tick 4 gives alpha 68 and zoom 1.2.
					int alpha = 128 - 15 * timeIndex;
					if (alpha > 0) {
						Matrix savedMatrix = colorUtil.getMatrix();
						boolean bFiltered = colorUtil.isFiltering();
						Matrix mtx = null;
						float zoom = 1.0f + 0.05f * timeIndex;
						try {
							float scaleFromWindow = (float) state.statusInfo.maxSize / 100;
							mtx = new Matrix();
							mtx.postScale(scale, scale);
							mtx.postTranslate(effect.target.getOffsetX(),
									effect.target.getOffsetY());
							// This is the same matrix sequence as kind 2, but the zoom centre is
							// the building anchor (xx, yy) in panel coordinates.
							mtx.postScale(zoom, zoom,
									(int) (xx * scale)
											+ effect.target.getOffsetX(),
									(int) (yy * scale)
											+ effect.target.getOffsetY());
							mtx.postScale(scaleFromWindow,
									scaleFromWindow,
									effect.target.getOffsetX(),
									effect.target.getOffsetY());
							mtx.postTranslate(
									0.0f,
									scale * (24.0f * (1.0f - scaleFromWindow)));
							colorUtil.setMatrix(mtx);
							colorUtil.setBlend(1, alpha, 255 - alpha);
							colorUtil.setFiltering(true);
							// The building is drawn at the tile position raised by the tile's
							// elevation, then the icon sprite at the tile's px and py raised by
							// waveDelay.
							state.drawBuilding(
									colorUtil,
									stage,
									sx,
									sy
											- state.mapData.tiles[posy][posx]
													.elevation());
							Tile tile = state.mapData.tiles[posy][posx];
							state.iconSprite.draw(
									colorUtil, tile.px
											+ state.statusInfo
													.offsetX(),
									state.statusInfo.offsetY()
											+ tile.py
											- stage.waveDelay, 0, 0);
							colorUtil.setBlend(0, 255, 0);
						} finally {
							colorUtil.setFiltering(bFiltered);
							colorUtil.setMatrix(savedMatrix);
						}
					}
				}
			} catch (Exception ex) {
			}
		}

		// Effects are advanced and expired only after the frame is drawn, so an effect that ends
		// here was still shown in this frame.
		effectManager.updateAll();
	}

	/**
	 * The base overlay is drawn only while the status bar is expanded and either panel has a
	 * pending drag.
	 */
	@Override
	public final void drawOverlay(ColorUtil colorUtil) {
		if (subPanel.expanded && (subPanel.isPendingDrag()
				|| mainPanel.isPendingDrag()))
			super.drawOverlay(colorUtil);
	}
	
	/**
	 * Set once by initialize and read by layout to decide whether to swap axes.
	 */
	private boolean reversed;
	public static EffectLayer mainPanel;
	public static StatusBar subPanel;
	private static MainScene instance;

}
