/*
 * Maintains one full-layer touch layer that turns on-screen controls into hit boxes, and turns
 * touch events on those boxes into key presses or option changes on the active screen. Drawing
 * code calls the static spawn methods while it paints. spawnInternal may first draw a control's
 * decoration through the passed ColorUtil, then registers a box padded by boxTable margins and
 * splits any overlap with boxes already registered. dispatchEvent routes each GestureEvent by the
 * box's type id and the event's action, either to Display key calls or to screen options. onDetach
 * adds derived boxes, paints the highlights queued during spawning and empties that queue, while
 * onPaint renders the screen stack through an offscreen image.
 */
package app.battle;

import game.menu.CityPanel;
import game.menu.GameForm;
import game.menu.GameLoop;
import game.menu.LineupForm;
import game.menu.MenuScreen;
import java.util.Vector;
import ralrarex.android.gesture.Displayable;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.GestureSceneBase;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.DataArchive;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.EffectPool;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteFrames;

/**
 * Box types are small ints used both as indexes into boxTable and as bit positions in blocking
 * masks, so every type passed to spawnInternal must be below boxTable's length of 22.
 */
public final class EffectLayer extends GestureSceneBase {
    /**
     * Created lazily by getInstance; the static spawn helpers dereference it directly and so need
     * getInstance to have run first.
     */
    private static EffectLayer instance;
    /**
     * Offscreen image the screen stack is drawn into at logical size; onPaint recreates it when
     * the logical view size changes.
     */
    private Sprite cachedImage;
    /**
     * Graphics of cachedImage, released together with it.
     */
    private ColorUtil canvas;
    private IApplication app;
    private Display gameState;
    private EffectManager sceneManager;
    private GameLoop controller;
    /**
     * Filled by loadSprites with one entry per spriteFiles name; column 0 of frameTable indexes
     * this array.
     */
    private static Sprite[] sprites;
    private static String[] spriteFiles = { "buttoneffect.png" };
    /**
     * Width that each sprite's frameTable coordinates are written for; drawing scales source
     * rectangles by actual width divided by this value, so a 256-wide image gives ratio 2.
     */
    private static int[] spriteSizes = { 128 };
    // {sprite index, offset x, offset y, source x, source y, width, height}
    private static int[][] frameTable = {
        {0, -5, -8, 0, 57, 15, 20},
        {0, -4, -8, 15, 57, 15, 20},
        {0, -9, -12, 31, 57, 20, 26},
        {0, -6, -12, 52, 57, 20, 26},
        {0, -11, -11, 1, 85, 22, 21},
        {0, -11, -11, 24, 85, 22, 21},
        {0, -14, -14, 47, 85, 28, 28},
        {0, -14, -14, 76, 85, 28, 28},
        {0, 0, 0, 70, 1, 7, 26},
        {0, 0, 0, 78, 1, 8, 26},
        {0, 0, 0, 87, 1, 7, 26},
        {0, -2, -13, 73, 57, 9, 23}
    };
    // {left, right, top, bottom margin, blocks overlapping items, clamp to view}
    private static int[][] boxTable = {
        {10, 10, 10, 10, 1, 1},
        {120, 120, 120, 20, 1, 1},
        {15, 15, 10, 10, 1, 1},
        {0, 0, 0, 0, 1, 1},
        {0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 1, 1},
        {0, 0, 0, 0, 1, 1},
        {0, 0, 0, 0, 1, 1},
        {40, 40, 10, 10, 1, 1},
        {40, 40, 10, 10, 1, 1},
        {240, 240, 10, 10, 1, 1},
        {0, -10, 3, 3, 1, 1},
        {20, 20, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 0},
        {2, 25, 0, 0, 0, 1},
        {20, 20, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 0, 1},
        {0, 0, 0, 0, 1, 1},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 1, 1},
        {0, 0, 0, 0, 1, 1}
    };
    /**
     * Handed to the offscreen canvas on every paint.
     */
    private EffectPool effectPool;
    /**
     * BitOps.joinLong(type, key) of the box last remembered through a flag-16 tap in
     * dispatchEvent, or -1 when there is none; spawnInternal queues a highlight for the box whose
     * joined type and key match it.
     */
    private long lastSourceId;
    /**
     * Drives the highlight pulse; onDetach advances it and clearSource resets it to 0.
     */
    private int frameCounter;
    /**
     * Highlight rectangles queued by spawnInternal as {0, x, y, width, height} in untranslated
     * coordinates, drawn and emptied in onDetach.
     */
    private Vector<int[]> pendingDraws;
    /**
     * Shared two-element result {thumbY, thumbHeight} of the scrollbar drawn in spawnInternal; the
     * next scrollbar drawn overwrites its contents.
     */
    private int[] rectBuffer;

    /**
     * Private, so getInstance is the only creator; the layer's scale starts at the application's
     * display scale.
     */
    private EffectLayer() {
        pendingDraws = new Vector<>();
        rectBuffer = new int[2];
        app = IApplication.getInstance();
        gameState = Display.getInstance();
        sceneManager = EffectManager.getInstance();
        controller = GameLoop.getInstance();
        setScale(IApplication.getInstance().getDisplayScale());
        effectPool = new EffectPool();
        lastSourceId = -1L;
        frameCounter = 0;
    }

    /**
     * Registers a type-2 box over the whole layer with key 0. In dispatchEvent, action 5 on it
     * taps key bit 20. Action 0 writes no option of its own, because key 0 has a zero option part,
     * so only the config's steps are applied.
     */
    public static GestureTarget spawnForSource(final GestureConfig gestureConfig) {
        return EffectLayer.instance.spawnInternal(null, 2, 0, 0, EffectLayer.instance.getWidth(), EffectLayer.instance.getHeight(), 0, gestureConfig);
    }

    /**
     * Type-2 box at the given rectangle, with key 0 and no config.
     */
    public static GestureTarget spawnEffect(final ColorUtil gc, final int x, final int y, final int width, final int height) {
        return EffectLayer.instance.spawnInternal(gc, 2, x, y, width, height, 0, null);
    }

    public static GestureTarget spawnEffect(final ColorUtil gc, final int type, final int x, final int y, final int width, final int height, final int key) {
        return EffectLayer.instance.spawnInternal(gc, type, x, y, width, height, key, null);
    }

    public static GestureTarget spawnEffect(final ColorUtil gc, final int type, final int x, final int y, final int width, final int height, final int key, final GestureConfig gestureConfig) {
        return EffectLayer.instance.spawnInternal(gc, type, x, y, width, height, key, gestureConfig);
    }

    /**
     * Places a box from a SpriteFrames frame: frame values 0 and 1 offset the box from (x, y), and
     * values 2 and 3 give its size. For types 1 and 18 it first draws an arrow. It uses frameTable
     * entries 2 or 3 when the key is targeted and 0 or 1 otherwise, and frameIndex 3 selects the
     * even entry. The registered box then receives (x, y) plus the graphics translation, together
     * with frameIndex, through setOrderWithFlags.
     */
    public static GestureTarget spawnPlacedEffect(final ColorUtil gc, final int type, final int x, final int y, final SpriteFrames spriteFrames, final int frameIndex, final int key, final GestureConfig gestureConfig) {
        final short[] frame = spriteFrames.getFrame(frameIndex);
        if (gc != null) {
            switch (type) {
                case 1:
                case 18: {
                    if (EffectLayer.instance.isKeyTargeted(type, key)) {
                        drawFrameAt(gc, x, y, (frameIndex == 3) ? 2 : 3);
                        break;
                    }
                    drawFrameAt(gc, x, y, (frameIndex == 3) ? 0 : 1);
                    break;
                }
                default:
                    break;
            }
        }
        // spawnInternal returns null when the box is suppressed or the layer is not attached, and
        // that null is passed on to the caller.
        final GestureTarget spawned = EffectLayer.instance.spawnInternal(gc, type, x + frame[0], y + frame[1], frame[2], frame[3], key, gestureConfig);
        if (spawned == null) {
            return null;
        }
        if (gc == null) {
            spawned.setOrderWithFlags(x, y, frameIndex);
        }
        else {
            spawned.setOrderWithFlags(x + gc.getTranslateX(), gc.getTranslateY() + y, frameIndex);
        }
        return spawned;
    }

    /**
     * Shorthand for type 1 with no config.
     */
    public static GestureTarget spawnPlacedEffect(final ColorUtil gc, final int x, final int y, final SpriteFrames spriteFrames, final int frameIndex, final int key) {
        return spawnPlacedEffect(gc, 1, x, y, spriteFrames, frameIndex, key, null);
    }

    /**
     * Only action 5 does anything. A key whose first BitOps.splitInt part is zero is a key bit
     * number tapped on Display; any other key carries an option id and value that are applied to
     * the active screen. Key 0 is treated as 20, so it taps 1 << 20, which is 1048576, the same
     * value dispatchEvent taps directly.
     */
    private void handleAction(final int action, final int targetId, final GestureEvent gestureEvent) {
        int key = targetId;
        if (key == 0) {
            key = 20;
        }
        final boolean plainKey = BitOps.splitInt(key)[0] == 0;
        switch (action) {
            case 5: {
                if (plainKey) {
                    this.gameState.tapKey(1 << key);
                    break;
                }
                applyToTarget(key, gestureEvent.target);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes option key & 0xFFFF0000 on the active screen with value, and skips that write when
     * the id is 0. It then writes every step of the target's config the same way; each step packs
     * an option id in its upper 16 bits and its value in the second splitInt part. Example: key
     * 0x30000 with value 5 sets option 0x30000 to 5 before any steps run.
     */
    private void applyStatus(final int key, final int value, final GestureTarget gestureTarget) {
        final Displayable displayable = this.controller.getActiveScreen();
        final int statusKey = key & 0xFFFF0000;
        if (statusKey != 0x0) {
            displayable.setOption(statusKey, value);
        }
        // Steps run after the main write, so a step naming the same option overrides it.
        if (gestureTarget != null && gestureTarget.config != null && gestureTarget.config.steps != null) {
            final int[] steps = gestureTarget.config.steps;
            for (int i = 0; i < steps.length; ++i) {
                displayable.setOption(steps[i] & 0xFFFF0000, BitOps.splitInt(steps[i])[1]);
            }
        }
    }

    /**
     * Splits a packed key into its option id (upper 16 bits) and its value (second splitInt part),
     * then writes them.
     */
    private void applyToTarget(final int key, final GestureTarget gestureTarget) {
        this.applyStatus(key & 0xFFFF0000, BitOps.splitInt(key)[1], gestureTarget);
    }

    /**
     * Loads each sprite named in spriteFiles from the archive; this must run before drawFrame or
     * createTimedEffect index sprites. An exception during loading ends the loop and is not passed
     * on to the caller.
     */
    public static void loadSprites(final DataArchive dataArchive) {
        try {
            EffectLayer.sprites = new Sprite[EffectLayer.spriteFiles.length];
            for (int i = 0; i < EffectLayer.sprites.length; ++i) {
                EffectLayer.sprites[i] = Sprite.fromData(dataArchive.getBytes(EffectLayer.spriteFiles[i]));
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Draws one frameTable entry at (x, y) plus its offset times 0.75, stretched to width by
     * height. The source rectangle is scaled by the sprite's actual width over spriteSizes and
     * rounded to whole pixels. Example: frame 2 with a 128-wide sprite has ratio 1, so it draws
     * from source (31, 57, 20, 26) at x - 6.75, y - 9.
     */
    private static void drawFrame(final ColorUtil gc, final float x, final float y, final float width, final float height, final int frameIndex) {
        final int[] frame = EffectLayer.frameTable[frameIndex];
        final Sprite image = EffectLayer.sprites[frame[0]];
        final float ratio = image.getWidth() / (float)EffectLayer.spriteSizes[frame[0]];
        gc.drawImage(image, frame[1] * 0.75f + x, frame[2] * 0.75f + y, width, height, (int)(frame[3] * ratio + 0.5f), (int)(frame[4] * ratio + 0.5f), (int)(frame[5] * ratio + 0.5f), (int)(frame[6] * ratio + 0.5f));
    }

    /**
     * Draws a frame at its natural size times 0.75; frame 6, which is 28 by 28, is drawn 21 by 21.
     */
    private static void drawFrameAt(final ColorUtil gc, final float x, final float y, final int frameIndex) {
        drawFrame(gc, x, y, EffectLayer.frameTable[frameIndex][5] * 0.75f, EffectLayer.frameTable[frameIndex][6] * 0.75f, frameIndex);
    }

    /**
     * Edges count as inclusive, so boxes that only touch still overlap: (0, 0, 10, 10) and (10, 0,
     * 5, 5) give true because 10 >= 10.
     */
    private static boolean overlaps(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return x1 <= x2 + width2 && y1 <= y2 + height2 && x1 + width1 >= x2 && y1 + height1 >= y2;
    }

    /**
     * Full-layer type-4 box with key 22; handleAction taps key bit 22 on action 5.
     */
    public static GestureTarget spawnDefault(final GestureConfig gestureConfig) {
        return EffectLayer.instance.spawnInternal(null, 4, 0, 0, EffectLayer.instance.getWidth(), EffectLayer.instance.getHeight(), 22, gestureConfig);
    }

    /**
     * Optionally draws the control for type through gc, then registers a hit box and returns it.
     * It returns null when the box is suppressed or the layer is not attached. x and y are
     * relative to gc's translation; the translation is added in and zeroed for the registration,
     * and the finally block restores it. Types 12, 14, 15 and 19 also reshape the box while
     * drawing, before the boxTable margins or the config region are applied.
     */
    private GestureTarget spawnInternal(final ColorUtil gc, final int type, int x, int y, int width, int height, final int key, final GestureConfig gestureConfig) {
        if (gc != null) {
            // Types 21 and 20 draw an arrow centred vertically, 15 in from the right or left edge;
            // the targeted frame (6 or 7) replaces the plain one (4 or 5).
            if (type == 21) {
                if (this.isKeyTargeted(type, key)) {
                    drawFrameAt(gc, x + width - 15, height / 2 + y, 6);
                }
                else {
                    drawFrameAt(gc, x + width - 15, height / 2 + y, 4);
                }
            }
            else if (type == 20) {
                if (this.isKeyTargeted(type, key)) {
                    drawFrameAt(gc, x + 15, height / 2 + y, 7);
                }
                else {
                    drawFrameAt(gc, x + 15, height / 2 + y, 5);
                }
            }
            else if (type == 19) {
                // Slider track for type 19: a 4-high bar drawn as two rectangles, so its top and
                // bottom rows are one pixel shorter at each end.
                final int barY = (height - 4) / 2 + y;
                gc.setRgb(30, 30, 30);
                gc.fillRect(x + 1, barY, width - 2, 4.0f);
                gc.fillRect(x, barY + 1, width, 2.0f);
                // Spacing between slider positions, where bounds[4] is the position count.
                // Example: width 102 with 11 positions gives step 10. Value 3 then puts the thumb
                // at x + 30, and the hit box becomes 32 wide starting at x + 15.
                final int step = (width - 2) / (gestureConfig.bounds[4] - 1);
                drawFrameAt(gc, this.readCounter(key) * step + x, barY + 2, 11);
                x = this.readCounter(key) * step + x - 15;
                width = 32;
            }
            else if (type == 12 || type == 14 || type == 15) {
                // Scroll list types read the item count and the visible row count from the config
                // data.
                final int total = gestureConfig.data[0];
                final int visible = gestureConfig.data[1];
                final boolean targeted = this.hasTargetAt(type, key);
                // A targeted scroll list drops the remembered highlight source.
                if (targeted) {
                    clearSource();
                }
                int[] bar;
                // Type 15 draws through LineupForm.drawListBox. Types 12 and 14 draw their own
                // scrollbar below: 12 as thin dark lines and 14 over a filled frame.
                if (type != 12 && type != 14) {
                    bar = LineupForm.drawListBox(gc, x, y, height, this.readCounter(key), total - 1, visible, targeted);
                }
                else {
                    final int position = this.readCounter(key);
                    int last = total - 1;
                    int style;
                    if (type == 12) {
                        style = 0;
                    }
                    else {
                        style = 1;
                    }
                    // The thumb is highlighted only when the list is targeted and has more items
                    // than rows. A list shorter than its rows is treated as exactly visible items
                    // long, which makes the thumb fill the track.
                    boolean highlight = last <= visible - 1 ? false : targeted;
                    if (last < visible - 1) {
                        last = visible - 1;
                        highlight = false;
                    }
                    int barX;
                    int barWidth;
                    if (style == 0) {
                        barX = x - 1;
                        barWidth = width + 2;
                    }
                    else {
                        barWidth = width;
                        barX = x;
                    }
                    if (style == 0) {
                        gc.setColor(ColorUtil.rgb(72, 33, 35));
                        gc.fillRect(barWidth / 2 + barX, y, 1.0f, height - 2);
                        gc.setColor(ColorUtil.rgb(72, 33, 35));
                        gc.fillRect(barX, y, barWidth, 1.0f);
                        gc.setColor(ColorUtil.rgb(72, 33, 35));
                        gc.fillRect(barX, y - 1 + height - 2, barWidth, 1.0f);
                    }
                    else {
                        gc.setColor(ColorUtil.rgb(168, 95, 80));
                        gc.fillRect(barX, y - 1, barWidth + 2, height + 2);
                        gc.setColor(ColorUtil.rgb(202, 150, 66));
                        gc.fillRect(barWidth / 2 + barX, y, 1.0f, height - 2);
                        gc.setColor(ColorUtil.rgb(202, 150, 66));
                        gc.fillRect(barX, y, barWidth, 1.0f);
                        gc.setColor(ColorUtil.rgb(202, 150, 66));
                        gc.fillRect(barX, y - 1 + height - 2, barWidth, 1.0f);
                    }
                    if (last < 0) {
                        last = 0;
                    }
                    // Thumb position and size are proportional to position and to visible over the
                    // item count. Example: 20 items, 5 visible, height 100 and position 3 give
                    // thumbY = y + 15 and thumbHeight = 25. A thumb running past the bottom of the
                    // track is cut off there.
                    final int thumbY = position * height / (last + 1) + y;
                    last++;
                    int thumbHeight = visible * height / last;
                    if (thumbY + thumbHeight > y + height) {
                        thumbHeight = y + height - thumbY;
                    }
                    // A zero or negative thumb height yields no bar, and the box keeps the drawn
                    // rectangle.
                    if (thumbHeight <= 0) {
                        bar = null;
                    }
                    else {
                        int edgeColor;
                        int fillColor;
                        if (style == 0) {
                            if (highlight) {
                                edgeColor = ColorUtil.rgb(240, 130, 0);
                            }
                            else {
                                edgeColor = ColorUtil.rgb(72, 33, 35);
                            }
                            fillColor = edgeColor;
                        }
                        else if (style == 1) {
                            if (highlight) {
                                fillColor = ColorUtil.rgb(240, 130, 0);
                                edgeColor = ColorUtil.rgb(240, 130, 0);
                            }
                            else {
                                fillColor = ColorUtil.rgb(243, 210, 114);
                                edgeColor = ColorUtil.rgb(202, 150, 66);
                            }
                        }
                        else {
                            edgeColor = 0;
                            fillColor = 0;
                        }
                        gc.setColor(fillColor);
                        gc.fillRect(barX, thumbY, barWidth, thumbHeight);
                        gc.setColor(edgeColor);
                        // Four one-pixel corner dots in the edge colour.
                        gc.fillRect(barX, thumbY, 1.0f, 1.0f);
                        gc.fillRect(barX + barWidth - 1, thumbY, 1.0f, 1.0f);
                        gc.fillRect(barX, thumbY + thumbHeight - 1, 1.0f, 1.0f);
                        gc.fillRect(barX + barWidth - 1, thumbY + thumbHeight - 1, 1.0f, 1.0f);
                        this.rectBuffer[0] = thumbY;
                        this.rectBuffer[1] = thumbHeight;
                        bar = this.rectBuffer;
                    }
                }
                if (bar != null) {
                    // While a scrollable list is targeted, mode bits 0x24 are set; 0x20 stops the
                    // later clamp to the view. The box is widened to 125, moved 30 left and
                    // stretched from -1000 to +1000 vertically, so a drag keeps hitting it off the
                    // bar.
                    if (targeted && total - visible > 0) {
                        gestureConfig.mode |= 0x24;
                        if (type == 15) {
                            final int originX = gc.getTranslateX();
                            final int originY = gc.getTranslateY();
                            int boundsX = x + originX;
                            int boundsY = y + originY;
                            if (gc != null && gc.getScale() != this.getScale()) {
                                final double ratio = (double)gc.getScale() / this.getScale();
                                boundsX = originX + (int)((boundsX - originX) * ratio) + gc.getShift()[0] * 100 / this.getScale();
                                boundsY = originY + (int)((boundsY - originY) * ratio) + gc.getShift()[1] * 100 / this.getScale();
                                height = (int)(height * ratio);
                                width = (int)(width * ratio);
                            }
                            // Type 15 stores the bar's rectangle in layer units, converted from
                            // gc's scale and shift when they differ. The rectangle is followed by
                            // 0, the item count, the current position and the visible rows.
                            gestureConfig.bounds = new int[] { boundsX, boundsY, width, height, 0, total, this.readCounter(key), visible };
                        }
                        else if (visible == 1) {
                            // With one visible row, the rectangle and item count go into bounds
                            // instead.
                            gestureConfig.bounds = new int[] { x, y, width, height, 0, total };
                        }
                        else {
                            // Pixels of travel per scroll step, (height - thumb height) / (total -
                            // visible); a height of 100 with a 25 thumb over 15 steps gives 5.
                            gestureConfig.scaleY = (height - bar[1]) / (total - visible);
                        }
                        width = 125;
                        x -= 30;
                        y = -1000;
                        height = 2000;
                    }
                    else {
                        // Otherwise the box shrinks to a 5-wide strip over the thumb.
                        y = bar[0];
                        width = 5;
                        height = bar[1];
                    }
                }
            }
        }
        // When another screen sits above the active one, boxes are registered only if both screens
        // have order 4 and both are popup menu scenes. The order checks come first, so the casts
        // to MenuScreen run only in that case.
        if (this.controller.topScreen() != this.controller.getActiveScreen()) {
            final Screen current = this.controller.getActiveScreen();
            final Screen next = this.controller.topScreen();
            if (current.order != next.order || current.order != 4 || !((MenuScreen)current).isPopupScene() || !((MenuScreen)next).isPopupScene()) {
                return null;
            }
        }
        // Mode bit 0x40 suppresses the box entirely.
        if (gestureConfig != null && (gestureConfig.mode & 0x40) != 0x0) {
            return null;
        }
        // From here x and y are absolute, and gc draws untranslated until the finally block.
        int originX = 0;
        int originY = 0;
        if (gc != null) {
            originX = gc.getTranslateX();
            originY = gc.getTranslateY();
            x += originX;
            y += originY;
            gc.setTranslate(0, 0);
        }
        // The returns above happen before the translation is zeroed, so only this block needs the
        // finally restore.
        try {
            // With mode bit 0x10, a box whose joined type and key equal lastSourceId gets a
            // highlight queued for onDetach, unless a drag is pending.
            if (gc != null && gestureConfig != null && (gestureConfig.mode & 0x10) != 0x0 && EffectLayer.instance != null && EffectLayer.instance.lastSourceId == BitOps.joinLong(type, key) && !this.isPendingDrag()) {
                this.pendingDraws.add(new int[] { 0, gc.getTranslateX() + x, gc.getTranslateY() + y, width, height });
            }
            // attached is inherited state; when it is false no box is made, and the method returns
            // null after the translation is restored.
            if (this.attached) {
                // Margins grow the hit box beyond the drawn rectangle; for example, type 1 adds
                // 120 on the left and right, 120 above and 20 below. A config region replaces the
                // margins only; the blocking and clamping columns are still read from boxTable.
                int[] margins = EffectLayer.boxTable[type];
                if (gestureConfig != null && gestureConfig.region != null) {
                    margins = gestureConfig.region;
                }
                int left = x - margins[0];
                int right = x + width + margins[1];
                int top = y - margins[2];
                int bottom = height + y + margins[3];
                GestureConfig itemConfig;
                switch (type) {
                    // A type-8 box loses its right margin while another screen is on top.
                    case 8: {
                        if (this.controller.topScreen() != this.controller.getActiveScreen()) {
                            right = width + x;
                        }
                        itemConfig = gestureConfig;
                        break;
                    }
                    // A type-9 box loses its left margin when a type-8 box is already registered.
                    case 9: {
                        if (this.findItemById(8) != null) {
                            left = x;
                        }
                        itemConfig = gestureConfig;
                        break;
                    }
                    case 12:
                    case 14:
                    case 15: {
                        // A targeted list gets mode bit 0x8, and a config is created if none was
                        // passed; otherwise the box reaches 20 further above and below.
                        if (this.hasTargetAt(type, key)) {
                            if (gestureConfig == null) {
                                itemConfig = new GestureConfig();
                            }
                            else {
                                itemConfig = gestureConfig;
                            }
                            itemConfig.mode |= 0x8;
                            break;
                        }
                        bottom += 20;
                        itemConfig = gestureConfig;
                        top -= 20;
                        break;
                    }
                    case 13: {
                        // Step boxes are trimmed so they do not cover type-2 or type-3 boxes. Side
                        // 0, the low 16 bits of the key, starts below such a box; side 1 ends at
                        // its top.
                        final int itemCount = this.countItems();
                        for (int index = 0; index < itemCount; ++index) {
                            final GestureTarget item = this.getItem(index);
                            if (item.id == 2 || item.id == 3) {
                                final int side = key & 0xFFFF;
                                if (side == 0 && overlaps(left, top, right - left, bottom - top, item.x, item.y, item.width, item.height)) {
                                    top = item.y + item.height;
                                }
                                if (side == 1 && overlaps(left, top, right - left, bottom - top, item.x, item.y, item.width, item.height)) {
                                    bottom = item.y;
                                }
                            }
                        }
                        itemConfig = gestureConfig;
                        break;
                    }
                    case 19: {
                        // A targeted slider takes the whole layer, so a drag anywhere keeps moving
                        // it.
                        if (this.hasTargetAt(type, key)) {
                            gestureConfig.mode |= 0x8;
                            top = 0;
                            right = this.getWidth();
                            bottom = this.getHeight();
                            itemConfig = gestureConfig;
                            left = 0;
                            break;
                        }
                        itemConfig = gestureConfig;
                        break;
                    }
                    default: {
                        itemConfig = gestureConfig;
                        break;
                    }
                }
                // gc's shift is converted into this layer's units and moves all four edges by the
                // same amount.
                if (gc != null) {
                    final int[] shift = gc.getShift();
                    final double ratio = (double)this.getScale() / gc.getScale();
                    final int shiftX = (int)(shift[0] * 100 / this.getScale() * ratio);
                    final int shiftY = (int)(shift[1] * 100 / this.getScale() * ratio);
                    left += shiftX;
                    right += shiftX;
                    top += shiftY;
                    bottom += shiftY;
                }
                // Clamps the box to the visible area when boxTable column 5 is 1 and mode bit 0x20
                // is clear. Example: a view width of 800 at scale 200 gives maxX 400, so a right
                // edge at 410 becomes 400.
                if (EffectLayer.boxTable[type][5] == 1 && (itemConfig == null || (itemConfig.mode & 0x20) == 0x0)) {
                    int viewScale;
                    if (gc != null) {
                        viewScale = gc.getScale();
                    }
                    else {
                        viewScale = this.getScale();
                    }
                    final int maxX = this.getViewWidth() * 100 / viewScale;
                    final int maxY = this.getViewHeight() * 100 / viewScale;
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (right > maxX) {
                        right = maxX;
                    }
                    if (bottom > maxY) {
                        bottom = maxY;
                    }
                }
                int boxWidth = right - left;
                int boxHeight = bottom - top;
                // If gc draws at another scale, the size and top-left corner are scaled about the
                // translation origin. Example: gc scale 150 against layer scale 100 scales by 1.5,
                // so a box 40 wide becomes 60.
                if (gc != null && gc.getScale() != this.getScale()) {
                    final double ratio = (double)gc.getScale() / this.getScale();
                    boxHeight = (int)(ratio * boxHeight);
                    boxWidth = (int)(boxWidth * ratio);
                    left = (int)((left - originX) * ratio) + originX;
                    top = (int)((top - originY) * ratio) + originY;
                }
                final GestureTarget added = this.addItem(type, left, top, boxWidth, boxHeight, key, itemConfig);
                // The unpadded position is stored apart from the padded box.
                added.setOrder(x, y);
                // A box blocks others of its own type when boxTable column 4 is 1, and it also
                // blocks every type whose bit is set in its config's extra field.
                int blockMask = 0;
                if (EffectLayer.boxTable[type][4] == 1) {
                    blockMask = 1 << type | 0x0;
                }
                final int mask = itemConfig != null ? blockMask | itemConfig.extra : blockMask;
                final int itemCount = this.countItems();
                for (int index = 0; index < itemCount; ++index) {
                    final GestureTarget other = this.getItem(index);
                    if (other != added) {
                        int otherMask = 0;
                        if (EffectLayer.boxTable[other.id][4] == 1) {
                            otherMask = 1 << other.id | 0x0;
                        }
                        if (other.config != null) {
                            otherMask |= other.config.extra;
                        }
                        // A pair is resolved when either mask names the other's type and both
                        // boxes report the same direction; boxes where neither claims the other
                        // can keep overlapping.
                        if (((otherMask & 1 << added.id) != 0x0 || (1 << other.id & mask) != 0x0) && added.getDirection() == other.getDirection() && overlaps(added.x, added.y, added.width, added.height, other.x, other.y, other.width, other.height)) {
                            // Overlap on each axis, measured from whichever box starts first.
                            int overlapX = added.width - (other.x - added.x);
                            if (other.x < added.x) {
                                overlapX = other.width - (added.x - other.x);
                            }
                            int overlapY = added.height - (other.y - added.y);
                            if (other.y < added.y) {
                                overlapY = other.height - (added.y - other.y);
                            }
                            // Splits along the axis with the smaller overlap. Boxes sharing a
                            // column split vertically and boxes sharing a row split horizontally;
                            // the row test wins when both hold.
                            boolean horizontal = overlapX < overlapY;
                            if (added.x == other.x && added.width == other.width) {
                                horizontal = false;
                            }
                            if (added.y == other.y && added.height == other.height) {
                                horizontal = true;
                            }
                            // split the overlap between the two boxes
                            if (horizontal) {
                                GestureTarget first;
                                GestureTarget second;
                                if (other.x < added.x) {
                                    first = other;
                                    second = added;
                                }
                                else {
                                    first = added;
                                    second = other;
                                }
                                // The earlier box gives up the rounded-down half and the later one
                                // the rest, so the two end up meeting. Example: added at x 100 and
                                // other at 130, both 50 wide, give overlapX 20. Added shrinks to
                                // 40, and other moves to 140 with width 40.
                                first.width -= overlapX / 2;
                                final int rest = overlapX - overlapX / 2;
                                second.x += rest;
                                second.width -= rest;
                            }
                            else {
                                GestureTarget first;
                                GestureTarget second;
                                if (other.y < added.y) {
                                    first = other;
                                    second = added;
                                }
                                else {
                                    first = added;
                                    second = other;
                                }
                                // The same split vertically: the upper box shrinks and the lower
                                // one starts lower.
                                first.height -= overlapY / 2;
                                final int rest = overlapY - overlapY / 2;
                                second.y += rest;
                                second.height -= rest;
                            }
                        }
                    }
                }
                return added;
            }
        }
        finally {
            // Restores the caller's translation on return and on any exception from the block.
            if (gc != null) {
                gc.setTranslate(originX, originY);
            }
        }
        // Reached only when the layer is not attached.
        return null;
    }

    /**
     * Current value of the option named by the key's upper 16 bits on the active screen, with 0
     * passed as the default.
     */
    private int readCounter(final int key) {
        return this.controller.getActiveScreen().getOption(key & 0xFFFF0000, 0);
    }

    /**
     * Creates the single instance on the first call; the static spawn helpers rely on it existing.
     */
    public static EffectLayer getInstance() {
        if (EffectLayer.instance == null) {
            EffectLayer.instance = new EffectLayer();
        }
        return EffectLayer.instance;
    }

    /**
     * Full-layer type-2 box with key 0 and no config, the same as spawnForSource without a config.
     */
    public static GestureTarget spawnAtOrigin() {
        return EffectLayer.instance.spawnInternal(null, 2, 0, 0, EffectLayer.instance.getWidth(), EffectLayer.instance.getHeight(), 0, null);
    }

    /**
     * Forgets the highlight source and restarts the pulse; it does nothing before the instance
     * exists.
     */
    private static void clearSource() {
        if (EffectLayer.instance != null) {
            EffectLayer.instance.lastSourceId = -1L;
            EffectLayer.instance.frameCounter = 0;
        }
    }

    /**
     * Creates an Effect owned by sceneManager at (x, y); frameIndex -1 gives an effect with no
     * image. Otherwise the effect gets the sprite plus {drawn width, drawn height, source x,
     * source y, source width, source height}. The source values are scaled as in drawFrame but not
     * rounded, and the position is moved by the frame offset times 0.75.
     */
    public final Effect createTimedEffect(final int kind, final int x, final int y, final int frameIndex, final GestureTarget gestureTarget) {
        Effect effect;
        if (frameIndex == -1) {
            effect = new Effect(this, kind, x, y, gestureTarget, null);
            this.sceneManager.add(effect);
        }
        else {
            final int[] frame = EffectLayer.frameTable[frameIndex];
            final float ratio = EffectLayer.sprites[frame[0]].getWidth() / (float)EffectLayer.spriteSizes[frame[0]];
            final Object[] frameData = { EffectLayer.sprites[frame[0]], new float[] { frame[5] * 0.75f, frame[6] * 0.75f, frame[3] * ratio, frame[4] * ratio, frame[5] * ratio, ratio * frame[6] } };
            effect = new Effect(this, kind, frame[1] * 0.75f + x, y + frame[2] * 0.75f, gestureTarget, frameData);
            this.sceneManager.add(effect);
        }
        return effect;
    }

    /**
     * Routes a gesture on a registered box by the box's type id, then by action. Plain keys become
     * Display key calls, and packed keys become option writes on the active screen. List, step and
     * slider boxes adjust scroll and cursor options. An active GameForm can refuse any event
     * before routing.
     */
    @Override
    protected final void dispatchEvent(final GestureEvent gestureEvent) {
        final GestureTarget target = gestureEvent.target;
        if (this.controller.getActiveScreen() instanceof GameForm && !((GameForm)this.controller.getActiveScreen()).acceptsEvent(gestureEvent)) {
            return;
        }
        switch (target.id) {
            // Whole-layer type 0: action 1 taps key bit 20 (1048576); action 2 writes the target
            // id as the value of option 0x30000 (196608).
            case 0: {
                switch (gestureEvent.action) {
                    case 1: {
                        this.gameState.tapKey(1048576);
                        break;
                    }
                    case 2: {
                        this.applyStatus(196608, target.targetId, gestureEvent.target);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Arrow boxes: action 5 taps the key bit named by the target id. It also starts a
            // moving arrow effect at the box's stored position, with velocity 10 to the right, or
            // to the left for target id 16.
            case 1:
            case 18: {
                switch (gestureEvent.action) {
                    case 5: {
                        final int targetId = target.targetId;
                        final GestureTarget source = gestureEvent.target;
                        this.gameState.tapKey(1 << targetId);
                        final Effect timedEffect = this.createTimedEffect(0, source.priority, source.order, source.flags == 3 ? 2 : 3, source);
                        timedEffect.velocityX = 10.0f;
                        if (targetId == 16) {
                            timedEffect.velocityX *= -1.0f;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                switch (gestureEvent.action) {
                    case 0: {
                        this.applyToTarget(target.targetId, gestureEvent.target);
                        break;
                    }
                    case 5: {
                        this.gameState.tapKey(1048576);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Types 3 and 9 apply the packed key on action 1 or 2, and action 1 also taps key bit
            // 20.
            case 3:
            case 9: {
                final int action = gestureEvent.action;
                switch (action) {
                    case 1:
                    case 2: {
                        this.applyToTarget(target.targetId, gestureEvent.target);
                        if (action == 1) {
                            this.gameState.tapKey(1048576);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Type 4 and arrow types 20 and 21 share handleAction, which reacts only to action 5.
            case 4:
            case 20:
            case 21: {
                this.handleAction(gestureEvent.action, target.targetId, gestureEvent);
                break;
            }
            // Type 5 acts as a held button: action 0 presses a plain key, and actions 6 and 10
            // release it. A packed key is applied once on action 0 and has nothing to release.
            case 5: {
                int key = target.targetId;
                if (key == 0) {
                    key = 20;
                }
                final boolean plainKey = BitOps.splitInt(key)[0] == 0;
                switch (gestureEvent.action) {
                    case 0: {
                        if (plainKey) {
                            this.gameState.pressKey(1 << key);
                            break;
                        }
                        this.applyToTarget(key, gestureEvent.target);
                        break;
                    }
                    case 6:
                    case 10: {
                        if (plainKey) {
                            this.gameState.releaseKey(1 << key);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Type 6 reacts only to action 0, pressing a plain key or applying a packed one.
            case 6: {
                int key = target.targetId;
                if (key == 0) {
                    key = 20;
                }
                final boolean plainKey = BitOps.splitInt(key)[0] == 0;
                switch (gestureEvent.action) {
                    case 0: {
                        if (plainKey) {
                            this.gameState.pressKey(1 << key);
                            break;
                        }
                        this.applyToTarget(key, gestureEvent.target);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Type 7 does the same on action 1.
            case 7: {
                int key = target.targetId;
                if (key == 0) {
                    key = 20;
                }
                final boolean plainKey = BitOps.splitInt(key)[0] == 0;
                switch (gestureEvent.action) {
                    case 1: {
                        if (plainKey) {
                            this.gameState.pressKey(1 << key);
                            break;
                        }
                        this.applyToTarget(key, gestureEvent.target);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Type 8 applies its key directly when no type-9 box is registered, tapping key bit 20
            // on action 1. With a type-9 box present, it applies only when the option's current
            // value differs from the key's low 16 bits, and it taps key bit 16 (65536) instead.
            case 8: {
                final int action = gestureEvent.action;
                switch (action) {
                    case 1:
                    case 2: {
                        final int targetId = target.targetId;
                        if (this.findItemById(9) == null) {
                            this.applyToTarget(targetId, gestureEvent.target);
                            if (action == 1) {
                                this.gameState.tapKey(1048576);
                            }
                            break;
                        }
                        if (this.readCounter(targetId) != (targetId & 0xFFFF)) {
                            this.gameState.tapKey(65536);
                            this.applyToTarget(targetId, gestureEvent.target);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Types 10 and 11 apply their key on action 1 or 2. On action 1, a flag-16 box that is
            // not yet the remembered source becomes it, and spawnInternal then queues its
            // highlight. Tapping it again while it is remembered taps key bit 20.
            case 10:
            case 11: {
                final int action = gestureEvent.action;
                switch (action) {
                    case 1:
                    case 2: {
                        final GestureTarget source = gestureEvent.target;
                        this.applyToTarget(target.targetId, gestureEvent.target);
                        if (action == 1) {
                            if (source.hasFlag(16) && this.lastSourceId != source.getKey()) {
                                this.lastSourceId = gestureEvent.target.getKey();
                            }
                            else {
                                this.gameState.tapKey(1048576);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // List scrolling: action 8 moves the scroll position by valueY, action 9 sets it to
            // valueY, and other actions are ignored. The result is clamped to 0 through total -
            // visible. Example: 20 items with 5 visible, position 14 moved by 3 gives 17, which is
            // clamped to 15.
            case 12:
            case 14:
            case 15: {
                final int action = gestureEvent.action;
                final int targetId = target.targetId;
                final GestureTarget source = gestureEvent.target;
                final int[] data = gestureEvent.target.config.data;
                final int total = data[0];
                final int visible = data[1];
                int linkedKey;
                // An optional third data value names a linked option that moves along with the
                // scroll.
                if (2 < data.length) {
                    linkedKey = data[2];
                }
                else {
                    linkedKey = -1;
                }
                int position;
                switch (action) {
                    case 8: {
                        position = this.readCounter(targetId) + gestureEvent.valueY;
                        break;
                    }
                    case 9: {
                        position = gestureEvent.valueY;
                        break;
                    }
                    default: {
                        position = Integer.MAX_VALUE;
                        break;
                    }
                }
                if (position != Integer.MAX_VALUE) {
                    if (position > total - visible) {
                        position = total - visible;
                    }
                    if (position < 0) {
                        position = 0;
                    }
                    if (this.readCounter(targetId) != position) {
                        final int delta = position - this.readCounter(targetId);
                        this.applyStatus(targetId, position, gestureEvent.target);
                        // The linked value moves by the same delta, doubled for type 14. Type 14
                        // only stops it at 0; other types keep it within 0 through total - 1.
                        // Example: delta 1 moves a linked value of 10 to 11.
                        if (linkedKey != -1) {
                            final int linkedValue = this.readCounter(linkedKey);
                            int newValue;
                            if (source.id == 14) {
                                newValue = linkedValue + delta * 2;
                                if (newValue < 0) {
                                    newValue = 0;
                                }
                            }
                            else {
                                newValue = linkedValue + delta;
                                if (newValue < 0) {
                                    newValue = 0;
                                }
                                if (newValue >= total) {
                                    newValue = total - 1;
                                }
                            }
                            this.applyStatus(linkedKey, newValue, gestureEvent.target);
                        }
                    }
                }
                break;
            }
            // Step boxes above and below a list, built in onDetach: action 13 moves the cursor
            // option in data[2] up on side 0 or down on side 1, within 0 through total - 1. The
            // scroll then follows so the cursor stays among the visible rows.
            case 13: {
                final int action = gestureEvent.action;
                final int targetId = target.targetId;
                final GestureConfig config = gestureEvent.target.config;
                final int total = config.data[0];
                final int visible = config.data[1];
                int cursorKey;
                if (2 < config.data.length) {
                    cursorKey = config.data[2];
                }
                else {
                    cursorKey = -1;
                }
                if (cursorKey != -1) {
                    final int side = targetId & 0xFFFF;
                    switch (action) {
                        case 13: {
                            if (side == 0 && this.readCounter(cursorKey) > 0) {
                                this.applyStatus(cursorKey, this.readCounter(cursorKey) - 1, gestureEvent.target);
                            }
                            if (side == 1 && this.readCounter(cursorKey) < total - 1) {
                                this.applyStatus(cursorKey, this.readCounter(cursorKey) + 1, gestureEvent.target);
                            }
                            // Example: 10 items, 4 visible, scroll 3 and cursor 6 on side 1. The
                            // cursor becomes 7, which is at least 3 + 4, so the scroll becomes 7 -
                            // 3 = 4.
                            if (this.readCounter(cursorKey) >= this.readCounter(targetId) + visible) {
                                this.applyStatus(targetId, this.readCounter(cursorKey) - (visible - 1), gestureEvent.target);
                            }
                            if (this.readCounter(cursorKey) < this.readCounter(targetId)) {
                                this.applyStatus(targetId, this.readCounter(cursorKey), gestureEvent.target);
                            }
                            // Last, the scroll is pulled back while the visible window would run
                            // past the last item, never going below 0.
                            while (this.readCounter(targetId) > 0 && total < this.readCounter(targetId) + visible) {
                                this.applyStatus(targetId, this.readCounter(targetId) - 1, gestureEvent.target);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // Full-layer box added in onDetach when any box carries flag 16. On action 0 the pulse
            // restarts. The remembered source is cleared when the lookups for this action find no
            // list box and not the remembered source. Actions 1 and 7 clear it under similar tests
            // when a source is set.
            case 16: {
                switch (gestureEvent.action) {
                    case 0: {
                        this.frameCounter = 0;
                        if (this.findEventAt(12, 0) == null && this.findEventAt(14, 0) == null && this.findEventAt(15, 0) == null && (this.lastSourceId == -1L || this.findEventByKey(this.lastSourceId, 0) == null)) {
                            clearSource();
                        }
                        break;
                    }
                    case 1: {
                        if (this.lastSourceId != -1L && this.findEventAt(12, 1) == null && this.findEventAt(14, 1) == null && this.findEventAt(15, 1) == null && this.findEventByKey(this.lastSourceId, 1) == null) {
                            clearSource();
                        }
                        break;
                    }
                    case 7: {
                        if (this.lastSourceId != -1L && this.findEventByKey(this.lastSourceId, 7) == null) {
                            clearSource();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Slider: action 9 writes valueX as the slider value.
            case 19: {
                switch (gestureEvent.action) {
                    case 9: {
                        this.applyStatus(target.targetId, gestureEvent.valueX, gestureEvent.target);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public final void onAttach(final ColorUtil gc) {
        super.onAttach(gc);
    }

    /**
     * Adds derived boxes, then draws the highlights queued by spawnInternal at the layer's own
     * translation and scale. It then empties the queue, restores gc and hands over to the base
     * class.
     */
    @Override
    public final void onDetach(final ColorUtil gc) {
        final int itemCount = this.countItems();
        GestureTarget flagged = null;
        GestureTarget scrollTarget = null;
        GestureTarget lastRow = null;
        GestureTarget firstRow = null;
        // Finds the last list box of type 12 or 15, the type-11 rows with the smallest and largest
        // row number (second splitInt part of the key), and the last box with flag 16.
        for (int i = 0; i < itemCount; ++i) {
            final GestureTarget item = this.getItem(i);
            if (item.id == 12 || item.id == 15) {
                scrollTarget = item;
            }
            else if (item.id == 11) {
                final short row = BitOps.splitInt(item.targetId)[1];
                if (firstRow == null || BitOps.splitInt(firstRow.targetId)[1] > row) {
                    firstRow = item;
                }
                if (lastRow == null || BitOps.splitInt(lastRow.targetId)[1] < row) {
                    lastRow = item;
                }
            }
            if (item.hasFlag(16)) {
                flagged = item;
            }
        }
        // The end rows grow 10 outward: the first one upward, the last one downward.
        if (firstRow != null) {
            firstRow.y -= 10;
            firstRow.height += 10;
        }
        if (lastRow != null) {
            lastRow.height += 10;
        }
        // lastRow is set whenever firstRow is, because both are assigned from the first type-11
        // box found. Type-13 step boxes run from the layer top down to the first row, and for 240
        // units below the last row. They share a copy of the list's data. The lower box's key has
        // its low bit set, which gives side 1 when the list key's low half is 0.
        if (firstRow != null && scrollTarget != null) {
            final int[] data = new int[scrollTarget.config.data.length];
            System.arraycopy(scrollTarget.config.data, 0, data, 0, data.length);
            final GestureConfig withData = GestureConfig.createWithData(data);
            if (this.isKeyTargeted(11, firstRow.targetId) || this.isKeyTargeted(13, scrollTarget.targetId)) {
                this.addItem(13, firstRow.x, 0, firstRow.width, firstRow.y, scrollTarget.targetId, withData);
            }
            if (this.isKeyTargeted(11, lastRow.targetId) || this.isKeyTargeted(13, scrollTarget.targetId | 0x1)) {
                this.addItem(13, lastRow.x, lastRow.height + lastRow.y, lastRow.width, 240, scrollTarget.targetId | 0x1, withData);
            }
        }
        // A flagged box adds a full-layer type-16 box with mode 1, which dispatchEvent uses to
        // clear the remembered source.
        if (flagged != null) {
            this.addItem(16, 0, 0, this.getWidth(), this.getHeight(), 0, GestureConfig.createWithMode(1));
        }
        final int translateX = gc.getTranslateX();
        final int translateY = gc.getTranslateY();
        final int previousScale = gc.getScale();
        // Queued rectangles are in layer coordinates, so the highlight draws with the layer's
        // offset and scale.
        gc.setTranslate(this.getOffsetX(), this.getOffsetY());
        gc.setScale(this.getScale());
        for (int j = 0; j < this.pendingDraws.size(); ++j) {
            final int[] rect = this.pendingDraws.elementAt(j);
            if (rect[0] == 0) {
                int left = rect[1];
                int top = rect[2];
                int width = rect[3];
                int height = rect[4];
                int slowdown;
                // Rectangles larger than 30 on both sides are inset by 4 on the left and right and
                // 3 on the top and bottom. They also pulse at a third of the counter rate instead
                // of half.
                if (rect[3] > 30 && rect[4] > 30) {
                    slowdown = 3;
                    left += 4;
                    height -= 6;
                    width -= 8;
                    top += 3;
                }
                else {
                    slowdown = 2;
                }
                // Six phases fade alpha from 255 to 96 in steps of 32. Example: counter 10 with
                // slowdown 3 gives phase 3, so alpha is 160.
                final int phase = this.frameCounter / slowdown % 6;
                int alpha;
                if (phase == 0) {
                    alpha = 255;
                }
                else if (phase == 1) {
                    alpha = 224;
                }
                else if (phase == 2) {
                    alpha = 192;
                }
                else if (phase == 3) {
                    alpha = 160;
                }
                else if (phase == 4) {
                    alpha = 128;
                }
                else {
                    alpha = 96;
                }
                // The outline sits 2 inside horizontally and 3 outside vertically. Its caps are
                // frames 8 and 10, each 5 wide, with frame 9 stretched between them.
                final int drawX = left + 2;
                final int drawY = top - 3;
                final int drawWidth = width - 4;
                final int drawHeight = height + 6;
                gc.setBlend(1, alpha, 255 - alpha);
                drawFrame(gc, drawX - 5, drawY, 5.0f, drawHeight, 8);
                drawFrame(gc, drawX, drawY, drawWidth, drawHeight, 9);
                drawFrame(gc, drawX + drawWidth, drawY, 5.0f, drawHeight, 10);
                // From phase 1 on, a second outline is drawn phase units further out on every
                // side.
                if (phase > 0) {
                    drawFrame(gc, drawX - 5 - phase, drawY - phase, 5.0f, phase * 2 + drawHeight, 8);
                    drawFrame(gc, drawX - phase, drawY - phase, phase * 2 + drawWidth, phase * 2 + drawHeight, 9);
                    drawFrame(gc, drawX + drawWidth + phase, drawY - phase, 5.0f, phase * 2 + drawHeight, 10);
                }
                // Blending returns to normal before anything else is drawn.
                gc.setBlend(0, 255, 0);
                // The counter advances once per queued rectangle drawn while gc is not paused. The
                // modulo turns Integer.MAX_VALUE - 1 + 1 into 0, keeping the counter non-negative.
                if (!gc.isPaused()) {
                    this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
                }
            }
        }
        // Queued highlights last for one onDetach only.
        this.pendingDraws.removeAllElements();
        gc.setScale(previousScale);
        gc.setTranslate(translateX, translateY);
        super.onDetach(gc);
    }

    /**
     * Only defers to the base class.
     */
    @Override
    protected final void flushPending() {
        super.flushPending();
    }

    /**
     * Draws the whole screen stack into an offscreen image sized view * 100 / display scale, then
     * stretches that image onto the view. Example: a 1280-wide view at scale 200 uses a 640-wide
     * image.
     */
    @Override
    public final void onPaint(final ColorUtil colorUtil) {
        final int displayScale = this.app.getDisplayScale();
        final int width = this.getViewWidth() * 100 / displayScale;
        final int height = this.getViewHeight() * 100 / displayScale;
        // A size change releases the old canvas and image and invalidates the game loop. It also
        // rebuilds the city background when the screen at index 0 has order 2.
        if (this.cachedImage == null || this.cachedImage.getWidth() != width || this.cachedImage.getHeight() != height) {
            if (this.cachedImage != null) {
                this.canvas.release();
                this.cachedImage.release();
            }
            this.cachedImage = Sprite.create(width, height);
            this.canvas = this.cachedImage.getGraphics();
            final Screen firstScreen = this.controller.getScreen(0);
            this.controller.invalidate();
            if (firstScreen.order == 2) {
                ((CityPanel)firstScreen).buildBackground();
            }
        }
        // The canvas passes through Display on each paint and is released before the image is
        // shown.
        this.canvas = this.gameState.getCanvas(this.canvas);
        this.canvas.setEffectPool(this.effectPool);
        this.controller.drawStack(this.canvas);
        this.gameState.releaseCanvas(this.canvas);
        colorUtil.drawImage(this.cachedImage, this.getOffsetX(), this.getOffsetY(), this.getViewWidth(), this.getViewHeight(), 0, 0, this.cachedImage.getWidth(), this.cachedImage.getHeight());
        // With the status bar expanded, red lines cross at the pointer, converted from layer units
        // to view pixels by scale / 100.
        if (StatusBar.getInstance().expanded) {
            colorUtil.setRgb(255, 0, 0);
            colorUtil.drawLine(this.getOffsetX(), this.getOffsetY() + this.pointerY * this.getScale() / 100.0f, this.getOffsetX() + this.getViewWidth(), this.getOffsetY() + this.pointerY * this.getScale() / 100.0f);
            colorUtil.drawLine(this.getOffsetX() + this.pointerX * this.getScale() / 100.0f, this.getOffsetY(), this.getOffsetX() + this.pointerX * this.getScale() / 100.0f, this.getOffsetY() + this.getViewHeight());
        }
    }

    /**
     * Always reports active.
     */
    @Override
    public final boolean isActive() {
        return true;
    }

    /**
     * Re-reads the display scale whenever Display reports a scale change, so the box arithmetic
     * and getWidth follow the current scale.
     */
    @Override
    public final int getScale() {
        if (Display.getInstance().isScaleChanged()) {
            this.scale = IApplication.getInstance().getDisplayScale();
        }
        return this.scale;
    }

    /**
     * Drops the remembered highlight source and resets the pulse.
     */
    @Override
    public final void onDestroy() {
        clearSource();
    }

    /**
     * Layer width in logical units, view width * 100 / scale; a 1280 view at scale 200 gives 640.
     */
    public final int getWidth() {
        return this.getViewWidth() * 100 / this.getScale();
    }

    /**
     * Layer height in the same logical units.
     */
    public final int getHeight() {
        return this.getViewHeight() * 100 / this.getScale();
    }

    /**
     * Status bar height to keep clear: when the bar's mode is 2, it is 82 in the bar's scale
     * converted to this layer's, otherwise 0. Example: a bar scale of 150 and a layer scale of 100
     * give 123.
     */
    public final int getHudOffset() {
        final StatusBar statusBar = StatusBar.getInstance();
        return statusBar.getMode() == 2 ? statusBar.getScale() * 82 / this.getScale() : 0;
    }
}
