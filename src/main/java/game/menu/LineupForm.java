package game.menu;

import app.battle.EffectLayer;
import game.GameState;
import ralrarex.android.data.ResourceLoader;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.io.DataArchive;
import ralrarex.android.io.ErrorFormatter;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Paint;
import ralrarex.android.ui.TextBox;

/**
 * Lineup screen listing the entries loaded from lineup.dat with their icons
 * and labels.
 *
 * <p>Two modes:</p>
 * <ul>
 *   <li>Mode 0: scrollable entry list; confirming an entry that has a link
 *       opens it</li>
 *   <li>Mode 1: website visit confirmation overlay</li>
 * </ul>
 */

public final class LineupForm extends GameForm {
    private int mode;
    private int cursor;
    private boolean ready;
    private int frameCount2;
    private int scrollOffset;
    private int animStep;

    /** Label index pairs used for the form titles. */
    private static final int[][] spriteSlots = { { 0, 2 }, { 0, 2 } };

    /** All background images: [0]=lineup_window.png, [1]=lineup_parts.png */
    private static Image[] backgroundImages;
    private static String[] imageNames = { "lineup_window.png", "lineup_parts.png" };
    private static int[] imageSizes = { 320, 512 };

    /** Icon images keyed by ConfigEntry.index */
    private static Image[] iconImages;

    /** Parsed lineup entries from lineup.txt */
    private static ConfigEntry[] entries;

    /** Loads all assets from lineup.dat: background images, lineup.txt and entry icons. */
    public static void loadAssets() {
        // Any exception stops loading at that step with no report; reader is still cleared in
        // finally.
        DataArchive reader = null;
        try {
            reader = new DataArchive(ResourceLoader.load("lineup.dat"));
            // 1. Load background images (lineup_window.png, lineup_parts.png)
            backgroundImages = new Image[imageNames.length];
            for (int i = 0; i < backgroundImages.length; i++) {
                byte[] imgData = reader.getBytes(imageNames[i]);
                backgroundImages[i] = Image.decode(imgData);
            }
            // 2. Parse lineup.txt
            byte[] progHex = reader.getBytes("lineup.txt");
            // Bytes are decoded with the platform default charset, and trim drops surrounding
            // blank lines so no empty entry is made at the end.
            String text = new String(progHex).trim();
            String[] lines = StringUtils.splitTrimmed(text, "\n");
            entries = new ConfigEntry[lines.length];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new ConfigEntry(lines[i]);
            }
            // 3. Load icon images by numeric index (0.png, 1.png, ...)
            int maxIndex = 0;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].index > maxIndex) maxIndex = entries[i].index;
            }
            iconImages = new Image[maxIndex + 1];
            for (int i = 0; i < entries.length; i++) {
                ConfigEntry entry = entries[i];
                if (iconImages[entry.index] == null) {
                    String imgName = entry.index + ".png";
                    byte[] imgData = reader.getBytes(imgName);
                    iconImages[entry.index] = Image.decode(imgData);
                    ErrorFormatter.describe("load:" + imgName);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) reader.clear();
        }
    }

    /**
     * Draws a region of backgroundImages[imgIdx], scaling the source rectangle
     * by the image's actual size over its nominal size.
     */
    private static void drawScaledSprite(ColorUtil g, int imgIdx, int destX, int destY, int srcX, int srcY, int srcW, int srcH) {
        // Source coordinates are scaled by actual size over nominal size. Example: a 1024 image
        // with nominal 512 gives sc = 2, so source x 100 reads from 200. The +0.1 stops a product
        // like 199.9999 from truncating to 199.
        double sc = (double) backgroundImages[imgIdx].getWidth() / imageSizes[imgIdx];
        g.drawImage(backgroundImages[imgIdx], destX, destY, srcW, srcH, (int) (srcX * sc + 0.1), (int) (srcY * sc + 0.1), (int) (srcW * sc + 0.1), (int) (srcH * sc + 0.1));
    }

    /** Draws a region of lineup_parts.png into a destination rectangle of the given size. */
    private static void drawScaledPart(ColorUtil g, int destX, int destY, int destW, int destH, int srcX, int srcY, int srcW, int srcH) {
        // Uses the same scaling, but the destination size is passed separately, so the region is
        // stretched to destW by destH.
        double sc = (double) backgroundImages[1].getWidth() / imageSizes[1];
        g.drawImage(backgroundImages[1], destX, destY, destW, destH, (int) (srcX * sc + 0.1), (int) (srcY * sc + 0.1), (int) (srcW * sc + 0.1), (int) (srcH * sc + 0.1));
    }

    /** Reusable return buffer for drawListBox (avoids per-frame int[] allocation). */
    private static int[] boxBuffer = new int[2];

    /** Draws a scroll bar thumb (top cap, body, bottom cap) at column x - 2.
     *  Returns {thumbX, thumbW} (start and length along the bar) in a shared
     *  buffer, or null when the length is not positive. */
    public static int[] drawListBox(ColorUtil g, int x, int baseX, int segmentWidth, int currentIndex, int totalItems, int tabCount, boolean drawFrame) {
        // The item count is raised to at least tabCount - 1 and 0. Example: segmentWidth 200,
        // currentIndex 2, totalItems 9, tabCount 3 gives thumbX = baseX + 40 and thumbW = 3*200/10
        // = 60.
        if (totalItems < tabCount - 1) totalItems = tabCount - 1;
        if (totalItems < 0) totalItems = 0;
        int thumbX = baseX + currentIndex * segmentWidth / (totalItems + 1);
        totalItems++;
        int thumbW = tabCount * segmentWidth / totalItems;
        if (thumbX + thumbW > baseX + segmentWidth) thumbW = baseX + segmentWidth - thumbX;
        int[] result = null;
        if (thumbW > 0) {
            // drawFrame selects the alternate thumb art 46 units lower in lineup_parts.png.
            int yOff = drawFrame ? 46 : 0;
            int s = 1;
            int tile = 12;
            drawScaledSprite(g, s, x - 2, thumbX, 1, 145 + yOff, tile, 2);
            drawScaledPart(g, x - 2, thumbX + 1, tile, thumbW - 2, 1, 146 + yOff, 12, 43);
            drawScaledSprite(g, s, x - 2, thumbX + thumbW - 2, 1, 188 + yOff, tile, 2);
            boxBuffer[0] = thumbX;
            boxBuffer[1] = thumbW;
            result = boxBuffer;
        }
        return result;
    }

    /** Sets the form titles from the first label pair and returns to list mode. */
    private void selectDefaultEntry() {
        int[] sp = spriteSlots[0];
        if (sp != null) {
            setTitles(GameState.labelTexts[sp[0]], GameState.labelTexts[sp[1]]);
        }
        mode = 0;
    }

    public LineupForm() {
        super(1);
    }

    @Override
    public final int getOption(int slot, int fallback) {
        // Only the upper 16 bits pick the value, so low bits such as a row index are ignored:
        // 0x20000 is the cursor and 0x40000 is the scroll offset.
        int key = slot & 0xFFFF0000;
        switch (key) {
        case 131072:
            return cursor;
        case 262144:
            return scrollOffset;
        }
        // The masked key is passed up, not the original slot.
        return super.getOption(key, fallback);
    }

    /**
     * Draws the lineup menu: the window background, up to three entry rows
     * starting at the scroll offset, the scroll bar, the link hint for the
     * selected entry, and in mode 1 the website visit overlay.
     */
    @Override
    public final void draw(ColorUtil g) {
        int oldFont = g.getPaint().getFont();
        int oldScale = g.getScale();
        // The finally block restores font, scale and canvas state even if drawing throws.
        g.save();
        // A scale of 240/320 lets all layout below use a 320-unit-wide space.
        int screenScale = g.getScale() * 240 / 320;
        g.setScale(screenScale);
        try {
            Paint p = g.getPaint();
        // Draw panel background
        drawScaledSprite(g, 0, 0, 0, 0, 0, 320, 320);

        // Title
        p.setFont(16);
        g.setTint(27, 158, 250);
        g.drawText("星河新闻", 160, 14, 2);

        p.setFont(0);
        g.setTint(255, 255, 255);

        // Draw visible entries
        int idx = scrollOffset;
        // At most three rows are drawn, starting at scrollOffset and 73 units apart.
        for (int slot = 0; slot < 3; slot++) {
            if (idx >= entries.length) break;
            ConfigEntry entry = entries[idx];
            if (idx == cursor) {
                drawScaledSprite(g, 1, 33, slot * 73 + 123 - 70, 1, 1, 254, 70);
                // animStep runs 0..19, so animStep / 10 picks frame 0 or 1.
                drawScaledSprite(g, 1, 110, slot * 73 + 170 - 70, animStep / 10 * 21 + 299, 26, 20, 22);
                drawScaledSprite(g, 1, 252, slot * 73 + 168 - 70, animStep / 10 * 30 + 280, 1, 29, 24);
            } else {
                drawScaledSprite(g, 1, 33, slot * 73 + 123 - 70, 1, 74, 254, 70);
            }
            // Row control bound to the cursor value (key 0x20000); mode 64 outside list mode
            GestureConfig cl = new GestureConfig().withRegion(120, -10, 3, 3);
            if (this.mode != 0) cl.mode = 64;
            // The id's upper bits 0x20000 route this control to the cursor through getOption and
            // setOption, which ignore the low bits holding idx.
            EffectLayer.spawnEffect(g, 11, 33, slot * 73 + 123 - 70, 254, 70, 0x20000 | idx, cl);
            int iconId = entry.index;
            // The icon for entry.index must have loaded in loadAssets.
            g.drawImage(iconImages[iconId], 41, slot * 73 + 131 - 70, 0, 0, iconImages[iconId].getWidth(), iconImages[iconId].getHeight());
            TextBox.drawText(g, entry.name, 117, (int) ((slot * 55 + 135 - 80) * 1.34), 156, 30, ColorUtil.rgb(255, 255, 255), 6);
            idx++;
        }

        // Scroll bar bound to the scroll offset value (key 0x40000)
        GestureConfig scCl = GestureConfig.createWithData(new int[]{ entries.length, 3, 131072 });
        if (this.mode != 0) scCl.mode = 64;
        EffectLayer.spawnEffect(g, 15, 293, 52, 8, 218, 262144, scCl);

        // Link hint for the selected entry
        ConfigEntry sel = entries[cursor];
        g.setTint(255, 255, 255);
        p.setFont(0x0E);

        // amount 1 and 2 pick the link hint; any other amount shows no hint.
        if (sel.amount == 1) {
            g.drawText("跳转至星河公园", 160, 291, 2);
        } else if (sel.amount == 2) {
            g.drawText("跳转至游戏介绍页面", 160, 291, 2);
        }

        // Left and right arrows, animated every 10 frames
        int animFrame = animStep / 10;
        drawScaledSprite(g, 1, 13, 290, 341 + animFrame * 40, 1, 38, 30);   // LEFT
        drawScaledSprite(g, 1, 272, 290, 420 + animFrame * 36, 1, 35, 30);  // RIGHT

        // Mode 1: website visit confirmation overlay
        if (mode == 1) {
            drawScaledPart(g, 0, 103, 320, 128, 258, 2, 20, 128);

            // Confirm button
            drawScaledSprite(g, 1, 96, 193, 147, 175, 127, 28);

            EffectLayer.spawnEffect(g, 96, 193, 127, 28);
            // Pulsing highlight over the button
            if (!g.isPaused()) {
                // sCounter advances every two frames over a 16-step cycle. Example: step 0 gives
                // pulse 0 and bH 192; step 15 gives pulse 30 and bH 12, so the highlight grows
                // while its blend shifts.
                int sCounter = frameCount2 / 2;
                int pulse = (sCounter % 16) * 2;
                int bH = 192 - (sCounter % 16) * 12;
                if (bH < 0) bH = 0;
                g.setBlend(1, bH, 0xFF - bH);
                drawScaledPart(g, 96 - pulse / 2, 263 - pulse / 4 - 70, 127 + pulse, 28 + pulse / 2, 147, 175, 127, 28);
                // The blend is reset so later drawing is not affected by the pulse.
                g.setBlend(0, 255, 0);
            }

            p.setFont(0x10);
            g.setTint(255, 255, 255);
            if (sel.amount == 1) {
                g.drawText("连接到星河公园", 160, 142, 2);
            } else {
                g.drawText("链接至游戏介绍页面", 160, 142, 2);
            }
            g.drawText("访问网站", 160, 199, 2);

            drawScaledSprite(g, 1, 8, 194, 280 + animFrame * 32, 49, 31, 32);   // LEFT
            drawScaledSprite(g, 1, 280, 194, 376 - animFrame * 32, 49, 31, 32);  // RIGHT
        }
        return;
        } finally {
            g.getPaint().setFont(oldFont);
            g.setScale(oldScale);
            g.restore();
        }
    }

    @Override
    public final void setOption(int slot, int value) {
        // The same upper-16-bit key as in getOption picks the field to set.
        int key = slot & 0xFFFF0000;
        switch (key) {
        case 131072:
            cursor = value;
            return;
        case 262144:
            scrollOffset = value;
            return;
        }
        super.setOption(key, value);
    }

    @Override
    public final boolean load() {
        super.load();
        cursor = 0;
        scrollOffset = 0;
        animStep = 0;
        frameCount2 = 0;
        ready = true;
        // Each load resets cursor, scroll and animation and returns to list mode.
        selectDefaultEntry();
        return true;
    }

    /**
     * Handles input for the lineup menu.
     * - Mode 0: keys 131072 / 524288 move the cursor (cyclic) and keep it in
     *   view; a press of 1048576 opens the selected entry's link if it has one,
     *   otherwise action 2 confirms.
     * - Mode 1: a press of 1048576 returns to list mode and opens the link;
     *   action 2 returns to list mode.
     */
    @Override
    public final boolean update() {
        animStep = (animStep + 1) % 20;
        frameCount2 = (frameCount2 + 1) % Integer.MAX_VALUE;

        if (mode == 0) {
            // Mode 0: navigate entries
            int count = entries.length;
            if (count > 0) {
                if (input.isRepeated(131072)) {
                    // Movement wraps around: moving up from the first entry selects the last one,
                    // and moving down from the last selects the first.
                    cursor = (cursor - 1 + count) % count;
                } else if (input.isRepeated(524288)) {
                    cursor = (cursor + 1) % count;
                }
                int sel = cursor;
                if (count > 0) {
                    // Keeps the cursor inside the three visible rows. The loop then pulls the
                    // offset back so the last page stays full. Example: count 5 and cursor 4 give
                    // scrollOffset 2, showing entries 2..4.
                    if (sel >= scrollOffset + 3) scrollOffset = sel - 2;
                    if (sel < scrollOffset) scrollOffset = sel;
                    while (scrollOffset > 0 && count < scrollOffset + 3) scrollOffset--;
                }
            }
            ConfigEntry sel = entries[cursor];
            // An entry with amount 0 has no link, so the press falls through to the action 2
            // check.
            if (input.isPressed(1048576) && sel.amount != 0) {
                Display.openLink(sel.description);
            } else if (GameState.isKeyPressed(2)) {
                return finish();
            }
        } else if (mode == 1) {
            // Mode 1: confirm overlay
            if (input.isPressed(1048576)) {
                // Mode is set back to 0 before the link opens, so the overlay closes in every
                // case.
                selectDefaultEntry();
                ConfigEntry sel = entries[cursor];
                if (sel.amount == 1) {
                    Display.openLink(sel.description);
                    return true;
                } else if (sel.amount == 2) {
                    Display.openLink(sel.description);
                    return true;
                }
            } else if (GameState.isKeyPressed(2)) {
                selectDefaultEntry();
            }
        }

        display.invalidate();
        return true;
    }


    public final boolean isActive() {
        return true;
    }

    @Override
    public final String toString() {
        return "LineupForm:" + mode;
    }
}
