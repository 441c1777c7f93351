package game.menu;

import app.battle.Effect;
import app.battle.EffectLayer;
import board.Tile2;
import board.Unit;
import data.Crop;
import data.ItemData;
import data.Notice;
import data.Scoreboard;
import data.Stage;
import game.GameState;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Localizer;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.FontStyle;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;

/**
 * Menu screen whose layout and input depend on op_mode. Drawing assumes a 240 by 240 layout, which
 * is centered on larger displays.
 */
public final class MenuScreen extends GameForm {
    /**
     * Indexed by op_mode: [0] and [1] are soft-label indices and [2] is a vertical offset.
     */
    private static final int[][] itemTable;
    private static final String[] titles;
    private static final int[] levelEnds;
    private static final int[] categories;
    private static String[] buttonLabels;
    private static String[][] optionLabels;
    private static int[] colorCodes;
    private static boolean[] optionToggles;
    private int maxRow;
    private int scrollOffset;
    private int animTick;
    private int animFrame;
    private int animFrame2;
    private TextBox panel;
    private int[][] choices;
    private String[] choices2;
    private String messageText;
    private int dayCount;
    private int page;
    private String key;
    private int selectedIndex2;
    private int[] eventIds;
    private int[] counters;
    private String[] names;
    private SpriteSet[] eventAnims;
    private int messageMode;
    private String[] captions;
    private long[] currentValues;
    private int activeLayer;
    private int[][][] groupedIndices;
    public int kind;
    public Unit drawer;
    public Stage background;
    public Crop border;
    public Scoreboard festival;
    public Notice frame;
    public int[] values;
    public int delay;
    public int choice = -1;
    private boolean closing;
    public int op_mode;
    private int cursor;
    private int offsetX;
    private int offsetY;

    @Override
    public final void draw(ColorUtil canvas) {
        int drawX = offsetX;
        int drawY = offsetY;
        if (Screens.get(0) == Game.mainScreen) {
            // itemTable[op_mode][2] is this mode's vertical offset. It applies over the main
            // screen and also to the bottom band in mode 15.
            drawY += itemTable[op_mode][2];
        }
        // center the 240x240 layout on larger displays
        if (Display.width() > 240 || Display.height() > 240) {
            int baseType = Screens.get(0).type;
            // Popups over a base screen of type 2 keep the uncentered origin, except in mode 43.
            if (baseType != 2 || !isPopupScene() || op_mode == 43) {
                // A type 1 base on a taller display only shifts down 40 and is not centered
                // horizontally.
                if (baseType == 1 && Display.height() > 240) {
                    drawY += 40;
                } else {
                    drawX += (Display.width() - 240) / 2;
                    drawY += (Display.height() - 240) / 2;
                }
            }
        }
        Screen topScreen = Screens.top();
        // Mode 37 is pushed 25 px right while a menu in mode 43 is on top.
        canvas.translate(op_mode == 37 && topScreen.type == 4 && ((MenuScreen) topScreen).op_mode == 43 ? drawX + 25 : drawX, drawY);
        // The finally block restores the translation even when a covered screen returns early.
        try {
            // Nothing is drawn while closing or while delay is still positive.
            if (!closing && delay <= 0) {
                // a covered screen is only drawn when every menu above it is a popup
                visible: {
                    // Popups and the active state always draw. Otherwise this screen draws only if
                    // the top screen is a menu that is a popup or shares this op_mode, and every
                    // screen between the top and this one is a popup menu. Any other top screen
                    // hides it.
                    if (!isPopupScene() && !GameState.isActive(this)) {
                        Screen top = Screens.top();
                        if (top.type == 4) {
                            MenuScreen topMenu = (MenuScreen) top;
                            if (!topMenu.isPopupScene() && topMenu.op_mode != op_mode) {
                                return;
                            }
                            // Start just below the top screen and walk down. Reaching this screen
                            // or the bottom of the stack means nothing opaque covers it.
                            int index = Screens.count() - 2;
                            while (true) {
                                if (index < 0) {
                                    break visible;
                                }
                                Screen below = Screens.get(index);
                                if (below == this) {
                                    break visible;
                                }
                                // A non-menu screen or a non-popup menu in between hides this
                                // screen, so leave the loop and fall through to the return.
                                if (below.type != 4 || !((MenuScreen) below).isPopupScene()) {
                                    break;
                                }
                                index--;
                            }
                        }
                        return;
                    }
                }
                Font font = canvas.getFont();
                if (op_mode == 1 || op_mode == 8 || op_mode == 13) {
                    Game.drawWindow(canvas, 210, 110, 0, "\u6d88\u606f");
                    Game.drawPanel(canvas, 26, 90, 213, 148);
                    TextBox.drawWrapped(canvas, messageText, 26.0F, 105.0F, 187.0F, 32.0F, ColorUtil.rgb(37, 35, 54), 6);
                    // Mode 8 shows its choices only when messageMode is 2. Modes 1 and 13 always
                    // show them.
                    if (op_mode != 8 || messageMode == 2) {
                        float widest = 0.0F;
                        for (int i = 0; i < choices2.length; i++) {
                            float width = font.stringWidth(choices2[i]);
                            if (widest < width) {
                                widest = width;
                            }
                        }
                        // All highlight boxes share the widest label's width, so they line up.
                        float boxWidth = widest + 2.0F;
                        for (int i = 0; i < choices2.length; i++) {
                            // Choices sit 65 px apart, centered on x = 120. Three choices land at
                            // 55, 120 and 185.
                            int x = 120 - (choices2.length - 1) * 65 / 2 + i * 65;
                            if (i == cursor) {
                                canvas.setColor(ColorUtil.rgb(255, 157, 187));
                                canvas.fillRect(x - boxWidth / 2.0F - 5.0F, 154.0F, 10.0F + boxWidth, 14.0F);
                            }
                            canvas.setColor(ColorUtil.rgb(37, 35, 54));
                            canvas.drawString(choices2[i], x, 155.0F, 2);
                            // A single choice is answered with the confirm key. Several choices
                            // each get a tap area whose id 0x20000 | i sets the cursor.
                            if (choices2.length == 1) {
                                EffectLayer.setConfirmKey();
                            } else {
                                EffectLayer.addArea(canvas, 2, (int) (x - boxWidth / 2.0F - 5.0F), 154, (int) (10.0F + boxWidth), 14, 0x20000 | i);
                            }
                        }
                    }
                } else if (op_mode == 2) {
                    if (isInteractive()) {
                        int hintRow = -1;
                        for (int i = 0; i < choices.length; i++) {
                            // The last row whose first value is 15 gets the progress bar.
                            hintRow = choices[i][0] == 15 ? i : hintRow;
                        }
                        int barX;
                        if (Display.width() > 240) {
                            barX = 85 + 5;
                        } else {
                            barX = 85;
                        }
                        int barWidth = GameState.limitWidth(161, Display.width() - barX - 8);
                        if (hintRow != -1) {
                            // Picks the status-2 team with the fewest steps left. On a tie the
                            // first team wins.
                            int minRemaining = Integer.MAX_VALUE;
                            int teamIndex = -1;
                            for (int i = 0; i < Game.teams.length; i++) {
                                if (Game.teams[i].status == 2) {
                                    int remaining = Game.teams[i].goal - Game.teams[i].progress;
                                    if (remaining < minRemaining) {
                                        minRemaining = remaining;
                                        teamIndex = i;
                                    }
                                }
                            }
                            if (teamIndex != -1) {
                                int rowY = hintRow * 25 + 5 + 3;
                                GameState.drawBar(canvas, barX, rowY - 4, Game.sprites.frames[49], 0, barWidth, -1);
                                Game.drawIcon(canvas, barX + 2, rowY - 2, Game.teams[teamIndex].icon);
                                canvas.setColor(ColorUtil.rgb(255, 255, 255));
                                // The percentage uses integer division, so progress 30 of goal 40
                                // shows 75%.
                                canvas.drawStyledString(FontStyle.parse("10,,+1"),
                                        new StringBuilder(String.valueOf(Game.teams[teamIndex].name)).append(" ")
                                        .append(Game.teams[teamIndex].progress * 100 / Game.teams[teamIndex].goal).append("%").toString(),
                                        barX + 18 + (barWidth - 18) / 2, rowY, 2);
                            }
                        }
                    }
                    drawRows(canvas, 0);
                    if (isInteractive()) {
                        int margin = Display.margin();
                        int infoX = 0 - offsetX;
                        int infoY = Display.height() - offsetY - 3;
                        int bandWidth = GameState.barWidth(Display.width(), margin * 2 + 240);
                        if (Device.orientation() == 2) {
                            infoX += margin;
                        }
                        ColorUtil overlay = Game.overlay(canvas);
                        GameState.drawBar(overlay, infoX, infoY, Game.sprites.frames[12], 0, bandWidth - margin * 2, -1);
                        // Positions below are given on a 240 px layout and stretched to the band.
                        // A usable width of 480 gives scale 2, so the unit column sits at 130.
                        double scale = (bandWidth - margin * 2) / 240.0;
                        int activeUnits = 0;
                        for (int i = 0; i < Game.units.size(); i++) {
                            Unit unit = (Unit) Game.units.elementAt(i);
                            // Counts only units in state 1 that have a target.
                            activeUnits = unit.state == 1 && unit.target != null ? activeUnits + 1 : activeUnits;
                        }
                        int freeTiles = 0;
                        for (int i = 0; i < Game.board.tiles.size(); i++) {
                            // Counts tiles whose occupant is in state 0.
                            freeTiles = ((Tile2) Game.board.tiles.elementAt(i)).occupant().state == 0 ? freeTiles + 1 : freeTiles;
                        }
                        int rowY = infoY - 17;
                        int unitX = infoX + (int) (65.0 * scale);
                        Game.sprites.draw(overlay, unitX - 56, rowY + 2, 80);
                        Game.drawDigits(overlay, 11, String.valueOf(activeUnits), unitX - 13, rowY + 4, 0, 4);
                        Game.sprites.draw(overlay, unitX - 10, rowY + 6, 56);
                        int tileX = infoX + (int) (125.0 * scale);
                        Game.sprites.drawFrame(overlay, tileX - 52, rowY + 1, 15, 13);
                        Game.drawDigits(overlay, 11, String.valueOf(freeTiles), tileX - 13, rowY + 4, 0, 4);
                        Game.sprites.draw(overlay, tileX - 10, rowY + 6, 79);
                        Game.sprites.draw(overlay, (int) (152.0 * scale) + infoX - (Localizer.isNativeLanguage() ? 0 : 3), rowY + 3, 81);
                        Game.drawDigits(overlay, 82, String.valueOf(Game.score()), (int) (240.0 * scale) + infoX - 6, rowY + 2, 0, 4);
                        // Bit 8 of record value 6 adds a contest row above the info row. That
                        // moves rowY up by 13.
                        if (BitOps.isSet(Game.record.values[6], 8)) {
                            GameState.drawBar(overlay, infoX, rowY, Game.sprites.frames[12], 0, bandWidth - margin * 2, -1);
                            rowY -= 13;
                            int contestIndex = Game.currentContest();
                            Scoreboard contest = Game.contests[contestIndex];
                            overlay.setColor(ColorUtil.rgb(255, 255, 255));
                            overlay.drawStyledText(FontStyle.parse("10,,+1"), format("<0> \u6295\u7968\u4e2d", contest.name), (int) (5.0 * scale) + infoX, rowY);
                            // Months wrap at 12. The + 12 keeps the month before values[38] in
                            // range, so 0 gives 11. The vote count shows in every month except
                            // values[38] and the month before it.
                            if (Game.record.values[1] != Game.record.values[38] && Game.record.values[1] != (Game.record.values[38] - 1 + 12) % 12) {
                                // Cycles three frames, each held for 14 ticks.
                                Game.sprites.drawFrame(overlay, (int) (160.0 * scale) + infoX, rowY - 4, 88, animTick / 14 % 3);
                                Game.drawDigits(overlay, 31, String.valueOf(contest.votes), (int) (234.0 * scale) + infoX, rowY + 3, 0, 4);
                            } else {
                                String voteMsg = Game.record.values[1] == Game.record.values[38] ? "\u672c\u6708\u53d1\u5e03"
                                        : "\u4e0b\u6708\u53d1\u5e03";
                                overlay.setColor(ColorUtil.rgb(128, 128, 128));
                                overlay.drawStyledString(FontStyle.parse("10,,+1"), voteMsg, infoX + (int) (216.0 * scale), rowY, 4);
                            }
                        }
                        // The flushed height grows when the contest row has moved rowY up.
                        Game.flushOverlay(overlay, Display.height() - rowY + 10);
                    }
                    EffectLayer.setMenuKeys(GestureConfig.of(2));
                } else if (op_mode == 3) {
                    drawRows(canvas, 1);
                    EffectLayer.setMenuKeys(GestureConfig.of(2));
                } else if (op_mode == 4) {
                    drawRows(canvas, 1);
                    EffectLayer.setMenuKeys(GestureConfig.of(2));
                } else if (op_mode == 14) {
                    drawRows(canvas, 1);
                    EffectLayer.setMenuKeys(GestureConfig.of(2));
                } else if (op_mode == 43) {
                    drawRows(canvas, 2);
                    EffectLayer.setMenuKeys(GestureConfig.of(2));
                } else if (op_mode == 0) {
                    ItemData item = Game.items[kind];
                    Game.drawWindow(canvas, 204, 132, 0, "\u4f1a\u8bdd\u7a97\u53e3");
                    Game.drawPanel(canvas, 26, 81, 213, 158);
                    Game.sprites.frames[7].draw(canvas, 170.0F, 155.0F, Game.sprites.palette);
                    panel.draw(canvas, 36.0F, 90.0F);
                    if (panel.hasMore()) {
                        Game.sprites.frames[8].draw(canvas, 201.0F, 151.0F, Game.sprites.palette);
                    }
                    canvas.setColor(ColorUtil.rgb(28, 61, 25));
                    canvas.drawString(item.name, 104.0F, 166.0F, 2);
                    // Items without a sprite index are drawn from their item data. The others
                    // animate through the face frames, driven by animTick.
                    if (item.spriteIndex == -1) {
                        Game.drawItem(canvas, 186, 179, 2, 0, item);
                    } else {
                        Game.drawSprite(canvas, 186, 179, 0, animTick % Game.faceSprites.frames[0].frameCount(), item.spriteIndex);
                    }
                    EffectLayer.setConfirmKey();
                } else if (op_mode == 5) {
                    if (GameState.isActive(this)) {
                        Game.drawWindow(canvas, 200, 170, 0, "\u4e8b\u4ef6");
                        Game.drawPanel(canvas, 26, 54, 212, 199);
                        int eventId = eventIds[page];
                        eventAnims[eventId].frames[0].drawFrame(canvas, 29.0F, 58.0F, eventAnims[eventId].palette, animFrame2);
                        // animFrame2 wraps at the frame count. animFrame keeps growing and drives
                        // the text reveal.
                        animFrame2 = (animFrame2 + 1) % eventAnims[eventId].frames[0].frameCount();
                        animFrame++;
                        // The text reveal grows 3 px per frame and is clipped at 49. It is
                        // complete by frame 17 (51 px), which is also when the continue arrow
                        // appears.
                        int textHeight = animFrame * 3;
                        canvas.clipRect(28.0F, 146.0F, 182.0F, textHeight >= 49 ? 49 : textHeight);
                        TextBox.drawWrapped(canvas, names[page], 28.0F, 146.0F, 182.0F, 44.0F,
                                ColorUtil.rgb(37, 35, 54), 4);
                        canvas.clipRect(30.0F, 59.0F, 178.0F, 79.0F);
                        if (eventId == 0 || eventId == 1) {
                            // vertical bounce offsets per animation step
                            int[] bounce;
                            if (eventId == 0) {
                                bounce = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0};
                            } else {
                                bounce = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3};
                            }
                            for (int i = 0; i < counters.length; i++) {
                                // A negative counter holds the first offset, which acts as a start
                                // delay. Each offset is held for two frames, and the last one is
                                // held once the table runs out.
                                int offset = bounce[0];
                                if (counters[i] >= 0) {
                                    if (bounce.length > counters[i] / 2) {
                                        offset = bounce[counters[i] / 2];
                                    } else {
                                        offset = bounce[bounce.length - 1];
                                    }
                                }
                                Sprite sprite = eventAnims[eventId].frames[1];
                                offset += 138;
                                sprite.drawFrame(canvas, i * 46 + 74, offset, eventAnims[eventId].palette, i);
                                // Counters advance on every draw, so drawing itself drives this
                                // animation.
                                counters[i]++;
                            }
                        }
                        canvas.resetClip();
                        if (animFrame >= 17) {
                            Game.sprites.frames[8].draw(canvas, 203.0F, 201.0F, Game.sprites.palette);
                        }
                        EffectLayer.setConfirmKey();
                    }
                } else if (op_mode == 6) {
                    int[] coords = layoutText(canvas, 210, 210, "\u8bbe\u7f6e", 4, 4, 39, 80, 4);
                    int labelLeft = coords[7] + 10;
                    int rowY = coords[4] + 10;
                    int tabLeft = labelLeft + 65;
                    int valLeft = coords[5] - 15;
                    int row = 0;
                    while (row < 6) {
                        // Label highlight widths are 36 for rows 0 and 1, 54 for rows 2 and 3, and
                        // 48 for rows 4 and 5. The native language adds 2, and other languages use
                        // a fixed 56.
                        int len = 36;
                        if (row != 2 && row != 3) {
                            if (row == 4 || row == 5) {
                                len = 48;
                            }
                        } else {
                            len = 54;
                        }
                        if (cursor == row) {
                            canvas.setRgb(159, 189, 255);
                            if (Localizer.isNativeLanguage()) {
                                len += 2;
                                canvas.fillRect(labelLeft - 1, rowY - 1, len, 14.0F);
                            } else {
                                canvas.fillRect(labelLeft - 1, rowY - 1, 56.0F, 14.0F);
                            }
                        }
                        int areaLeft = labelLeft + 30;
                        // The row area starts at -120, so taps in the left margin still select the
                        // row.
                        EffectLayer.addArea(canvas, 6, -120, rowY - 6, areaLeft + 120, 24, 0x20000 | row);
                        canvas.setRgb(30, 30, 30);
                        canvas.drawText(buttonLabels[row], (float) labelLeft, (float) rowY);
                        int selected = getOption(colorCodes[row], 0);
                        // Toggle rows show their stored 0/1 value inverted.
                        if (optionToggles[row]) {
                            selected++;
                            selected %= 2;
                        }
                        if (row != 2 && row != 3) {
                            for (int j = 0; j < optionLabels[row].length; j++) {
                                int[] opt = Game.columnBounds(tabLeft, valLeft, 2, j, 2);
                                boolean highlighted = false;
                                // Row 5 highlights its first option when the stored value is -1
                                // and its second option otherwise.
                                if (row == 5) {
                                    if (j == 0 && selected == -1) {
                                        highlighted = true;
                                    }
                                    if (j == 1 && selected != -1) {
                                        highlighted = true;
                                    }
                                } else if (selected == j) {
                                    highlighted = true;
                                }
                                if (highlighted) {
                                    canvas.setRgb(159, 189, 255);
                                    canvas.fillRect(opt[0] + (opt[1] - opt[0]) / 2 - 26 - 1, rowY - 1, 54.0F, 14.0F);
                                }
                                canvas.setRgb(30, 30, 30);
                                // Row 1's first option is greyed out and gets no tap area while
                                // config value 11 is 0.
                                if (row == 1 && j == 0 && Game.config.values[11] == 0) {
                                    canvas.setRgb(128, 128, 128);
                                }
                                canvas.drawString(optionLabels[row][j], opt[0] + (opt[1] - opt[0]) / 2, rowY, 2);
                                if (row != 1 || j != 0 || Game.config.values[11] != 0) {
                                    int active;
                                    if (row == 5) {
                                        if (j == 0) {
                                            active = -1;
                                        } else {
                                            // Row 5's second option stores the current
                                            // orientation.
                                            active = this.app.currentOrientation();
                                        }
                                    } else if (optionToggles[row]) {
                                        // Toggle rows also invert the value written back, which
                                        // matches the inverted display.
                                        active = (j + 1) % 2;
                                    } else {
                                        active = j;
                                    }
                                    if (j == 0) {
                                        EffectLayer.addConfiguredArea(canvas, 6, areaLeft, rowY - 6, opt[1] + 2 - areaLeft, 24, optionValue(colorCodes[row], active),
                                                new GestureConfig().withId(0x20000 | row));
                                    } else {
                                        EffectLayer.addConfiguredArea(canvas, 6, opt[0] - 2, rowY - 6, 240, 24, optionValue(colorCodes[row], active),
                                                new GestureConfig().withId(0x20000 | row));
                                    }
                                }
                            }
                            // The arrows oscillate by 0 to 3 px, stepping every 5 ticks over a
                            // 20-tick cycle.
                            Game.sprites.drawFrame(canvas, tabLeft - 7 - animTick % 20 / 5, rowY + 4, 9, 3);
                            Game.sprites.drawFrame(canvas, valLeft + 0 + animTick % 20 / 5, rowY + 4, 9, 1);
                        } else {
                            // Rows 2 and 3 show a number, with step areas on each side and a
                            // slider between them.
                            canvas.setColor(ColorUtil.rgb(30, 30, 30));
                            canvas.drawNumber((long) selected, (float) (tabLeft - 12), (float) rowY);
                            EffectLayer.addConfiguredArea(canvas, 21, areaLeft, rowY - 6, tabLeft + 20 - areaLeft, 24, 0x20000 | row,
                                    new GestureConfig().withId(65552));
                            EffectLayer.addConfiguredArea(canvas, 20, valLeft - 20, rowY - 6, 240, 24, 0x20000 | row,
                                    new GestureConfig().withId(65554));
                            int optionKey = colorCodes[row];
                            GestureConfig slider = new GestureConfig();
                            slider.params = new int[]{tabLeft + 25, 0, valLeft - tabLeft - 50, 0, 6, 0};
                            slider.style = 0;
                            slider.style = 4;
                            EffectLayer.addConfiguredArea(canvas, 19, tabLeft + 25, rowY - 6, valLeft - tabLeft - 50, 24, optionKey, slider.withId(0x20000 | row));
                        }
                        row++;
                        rowY += 24;
                    }
                    // The help text depends on the cursor row. Its second line sits 18 px below
                    // the first.
                    int by = coords[6] + 4;
                    if (cursor == 0) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u901f\u5ea6\u4f18\u5148\u4f1a\u7701\u7565\u4e00\u90e8\u5206\u52a8\u4f5c",
                                coords[7] + 15, by, 17);
                        float textX = coords[7] + 15;
                        by += 18;
                        canvas.drawString("\u6216\u753b\u9762", textX, by, 17);
                    } else if (cursor == 1) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u53d8\u66f4\u6e38\u620f\u901f\u5ea6", coords[7] + 15, by, 17);
                        canvas.setColor(ColorUtil.rgb(200, 0, 0));
                        float textX = coords[7] + 15;
                        by += 18;
                        canvas.drawText("\u901a\u5173\u540e\u624d\u80fd\u8bbe\u7f6e", textX, (float) by);
                    } else if (cursor == 2 || cursor == 3) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u8bbe\u7f6e\u6e38\u620f\u4e2d\u7684", coords[7] + 15, by, 17);
                        float textX = coords[7] + 15;
                        by += 18;
                        canvas.drawString("\u97f3\u91cf", textX, by, 17);
                    } else if (cursor == 4) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u53d8\u66f4\u8d27\u5e01\u8868\u793a\u5355\u4f4d", coords[7] + 15, by, 17);
                        float textX = coords[7] + 15;
                        by += 18;
                        canvas.drawString("\\100 = $1\u7684\u6bd4\u7387", textX, by, 17);
                    } else if (cursor == 5) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u968f\u624b\u673a\u65b9\u5411", coords[7] + 15, by, 17);
                        float textX = coords[7] + 15;
                        by += 18;
                        canvas.drawString("\u65cb\u8f6c\u753b\u9762", textX, by, 17);
                    }
                } else if (op_mode == 7) {
                    int nl;
                    // Other languages widen the help window by 40 and move its left edges by 20.
                    if (!Localizer.isNativeLanguage()) {
                        nl = 40;
                    } else {
                        nl = 0;
                    }
                    Game.drawWindow(canvas, nl + 180, 180, 0, "\u6e38\u620f\u8bf4\u660e " + (page + 1) + "/" + Game.helpPages.length);
                    EffectLayer.addArrow(canvas, 44 - animFrame % 20 / 5 - nl / 2, 37, Game.sprites.frames[9], 3, 16);
                    int arrowX = animFrame % 20 / 5 + 193;
                    EffectLayer.addArrow(canvas, nl / 2 + arrowX, 37, Game.sprites.frames[9], 1, 18);
                    Game.drawPanel(canvas, 37 - nl / 2, 55, nl / 2 + 203, 202);
                    // The last help page shows the about screen instead of panel text.
                    if (page == Game.helpPages.length - 1) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u5173\u4e8e\u672c\u6e38\u620f", 120.0F, 70.0F, 2);
                        Game.drawStage(canvas, Game.stages[69], 90, 120);
                        Game.drawItemLabel(canvas, 120, 130, 6, Game.items[57], 16);
                        Game.iconSprites.draw(canvas, 120.0F, 121.0F, 11);
                        Game.drawLogo(canvas, 120, 110, 11, 0);
                        Game.sprites.drawFrame(canvas, 70.0F, 140.0F, 87, animTick / 2 % 2 + 1);
                        Game.sprites.drawFrame(canvas, 170.0F, 140.0F, 87, animTick / 12 % 2 + 6);
                        canvas.drawString("\u6696\u6696\u6e29\u6cc9\u4e61", 120.0F, 162.0F, 2);
                        canvas.drawString("(C)Example Studio", 120.0F, 178.0F, 2);
                    } else {
                        panel.draw(canvas, 48 - nl / 2, 70.0F);
                    }
                    EffectLayer.setPageKeys(GestureConfig.of(2));
                } else if (op_mode == 9) {
                    Game.drawWindow(canvas, 180, 180, 0, "\u6696\u6696\u671f\u520a " + (page + 1) + "/" + dayCount);
                    // Page arrows appear only when there is more than one page.
                    if (dayCount > 1) {
                        EffectLayer.addArrow(canvas, 44 - animFrame % 20 / 5, 37, Game.sprites.frames[9], 3, 16);
                        EffectLayer.addArrow(canvas, animFrame % 20 / 5 + 193, 37, Game.sprites.frames[9], 1, 18);
                    }
                    canvas.setColor(ColorUtil.rgb(30, 30, 30));
                    // Month and week are stored from zero and shown from one.
                    String date = format("<0>\u6708 <1>\u5468",
                            new StringBuilder(String.valueOf(Game.record.values[1] + 1)).append("\t")
                            .append(Game.record.values[2] + 1).toString());
                    canvas.drawStyledString(FontStyle.parse("10,+3,+5"), date, 165.0F, 57.0F, 4);
                    Game.drawPanel(canvas, 37, 73, 203, 202);
                    Game.sprites.frames[17].drawFrame(canvas, 40.0F, 72.0F, Game.sprites.palette, 0);
                    Game.sprites.frames[17].drawFrame(canvas, 200.0F, 72.0F, Game.sprites.palette, 1);
                    // Each page starts 108 further into the panel text (18 * 6), so page 2 starts
                    // at 216.
                    panel.drawFrom(canvas, 47.0F, 85.0F, page * 18 * 6);
                    EffectLayer.setPageKeys(GestureConfig.of(2));
                } else if (op_mode == 11) {
                    Game.drawWindow(canvas, 228, 166, 11, "\u901a\u5173\u5f97\u70b9");
                    Game.drawPanel(canvas, 13, 85, 223, 195);
                    canvas.setColor(ColorUtil.rgb(30, 30, 30));
                    canvas.drawString(new StringBuilder(String.valueOf(Localizer.translate("\u901a\u5173\u5f97\u70b9\u8ba1\u7b97")))
                            .append(" ").append((char) (page + 65)).toString(), 120.0F, 70.0F, 2);
                    int yi = 0;
                    int j = 0;
                    // levelEnds holds each page's exclusive end. The previous page's end is this
                    // page's start.
                    if (page > 0) {
                        j = levelEnds[page - 1];
                    }
                    // Lines are revealed up to the cursor. The page's final entry is drawn
                    // centered at the bottom and ends the loop.
                    for (; j <= cursor && j < levelEnds[page]; j++) {
                        if (j == levelEnds[page] - 1) {
                            canvas.setColor(ColorUtil.rgb(30, 30, 30));
                            canvas.drawString(captions[j], 120.0F, 198.0F, 2);
                            break;
                        }
                        canvas.setColor(ColorUtil.rgb(60, 100, 200));
                        canvas.drawText(captions[j], 26.0F, (float) (yi * 16 + 94));
                        // Category 2 entries take an extra line.
                        if (categories[j] == 2) {
                            yi++;
                        }
                        if (j == 8) {
                            canvas.setColor(ColorUtil.rgb(0, 0, 60));
                            canvas.drawText(Game.record.texts[4], 38.0F, (float) (yi * 16 + 94));
                        }
                        if (j == 9) {
                            canvas.setColor(ColorUtil.rgb(0, 0, 60));
                            canvas.drawText(Game.record.texts[5], 38.0F, (float) (yi * 16 + 94));
                        }
                        canvas.setColor(ColorUtil.rgb(0, 0, 60));
                        canvas.drawString(format("= + <0>P", GameState.formatNumber(currentValues[j])), 214.0F, yi * 16 + 94, 4);
                        yi++;
                    }
                    // The next button and confirm key appear only after the cursor has passed the
                    // page's last entry.
                    if (cursor == levelEnds[page]) {
                        drawButton(canvas, "\u4e0b\u4e00\u6b65", 223, 198, 4, 1, false);
                        EffectLayer.setConfirmKey();
                    }
                } else if (op_mode == 15) {
                    animFrame++;
                    // The build menu opens over three frames, with sizes scaled by animFrame / 3.
                    // At frame 1 the outer frame is 54 wide (164 / 3).
                    if (animFrame > 3) {
                        animFrame = 3;
                    }
                    canvas.setColor(ColorUtil.rgb(51, 25, 18));
                    canvas.drawRect(38.0F, 28.0F, animFrame * 164 / 3, animFrame * 187 / 3);
                    canvas.setColor(ColorUtil.rgb(51, 25, 18));
                    canvas.drawRect(38.0F, 28.0F, animFrame * 163 / 3, animFrame * 186 / 3);
                    canvas.setColor(ColorUtil.rgb(168, 95, 80));
                    canvas.drawRect(39.0F, 29.0F, animFrame * 162 / 3, animFrame * 185 / 3);
                    canvas.setColor(ColorUtil.rgb(168, 95, 80));
                    canvas.drawRect(39.0F, 29.0F, animFrame * 161 / 3, animFrame * 184 / 3);
                    String[] scNavigation = {"\u73af\u5883", "\u8bbe\u65bd", "\u5546\u5e97"};
                    int[] tabCategories = new int[]{0, 1, 2};
                    for (int i = 0; i < 3; i++) {
                        // The tab scale grows 333, 666, then 1000 at full size.
                        int scale = animFrame * 1000 / 3;
                        int tabX = i * 53 + 40;
                        GameState.drawScaled(canvas, tabX, 30, Game.sprites.frames[4], Game.sprites.palette, 0, scale, scale);
                        if (i == activeLayer) {
                            GameState.drawScaled(canvas, tabX, 30, Game.sprites.frames[4], Game.sprites.palette, 1, scale, scale);
                            canvas.setColor(ColorUtil.rgb(0, 0, 0));
                        } else {
                            canvas.setColor(ColorUtil.rgb(102, 102, 102));
                        }
                        canvas.drawString(scNavigation[i], tabX + 26 + 1, 34.0F, 2);
                        boolean hasNew = false;
                        for (int b = 0; b < Game.stages.length; b++) {
                            // A tab gets the new badge if any stage in its category is still new.
                            if (Game.stages[b] != null && Game.stages[b].isNew && Game.stages[b].category == tabCategories[i]) {
                                hasNew = true;
                                break;
                            }
                        }
                        if (hasNew) {
                            SpriteSet sprites = Game.sprites;
                            tabX += 3;
                            sprites.draw(canvas, tabX, 28.0F, 45);
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        int ni = i % 2;
                        int no = i / 2;
                        canvas.setColor(ColorUtil.rgb(168, 95, 80));
                        canvas.fillRect(ni * 78 + 40, no * 54 + 50, animFrame * 79 / 3, animFrame * 56 / 3);
                        canvas.setColor(ColorUtil.rgb(108, 57, 46));
                        canvas.drawRect(ni * 78 + 41, no * 54 + 51, animFrame * 76 / 3, animFrame * 53 / 3);
                        canvas.setColor(ColorUtil.rgb(35, 26, 13));
                        canvas.drawRect(ni * 78 + 42, no * 54 + 52, animFrame * 74 / 3, animFrame * 51 / 3);
                        canvas.setColor(ColorUtil.rgb(62, 40, 42));
                        canvas.fillRect(ni * 78 + 43, no * 54 + 53, animFrame * 73 / 3, animFrame * 50 / 3);
                        // The grid has two columns and three rows. scrollOffset counts rows, so
                        // the first visible entry is scrollOffset * 2.
                        if (cursor == scrollOffset * 2 + i) {
                            Game.sprites.draw(canvas, ni * 78 + 43 - 1, no * 54 + 53 - 1, 43);
                        }
                        EffectLayer.addConfiguredArea(canvas, 11, ni * 78 + 40, no * 54 + 50, animFrame * 79 / 3, animFrame * 56 / 3,
                                scrollOffset * 2 + i | 0x20000,
                                GestureConfig.of(16).withPadding(ni == 0 ? 10 : 0, 0, 0, 0));
                        canvas.setColor(ColorUtil.rgb(41, 43, 83));
                        int pos = scrollOffset * 2 + i;
                        if (pos < groupedIndices[activeLayer].length) {
                            canvas.clipRect((float) (ni * 78 + 43), (float) (i / 2 * 54 + 53),
                                    (float) (animFrame * 73 / 3), (float) (animFrame * 50 / 3));
                            int px = ni * 78 + 43 + 9 - 2;
                            int py = no * 54 + 53 + 44 - 2 - 25;
                            int[] entry = groupedIndices[activeLayer][pos];
                            // An entry[0] of -1 marks the demolish item. Other entries hold a
                            // stage index in entry[1].
                            if (entry[0] == -1) {
                                Game.iconSprites.frames[2].draw(canvas, px, py, Game.iconSprites.palette);
                            } else {
                                Stage bs = Game.stages[entry[1]];
                                int drawOffX = bs.width() - 1;
                                int drawOffY = bs.depth() - 1;
                                // Offsets follow the stage's isometric footprint. A 2 by 1 stage
                                // moves 15 right and 3 down.
                                int stageX = px - (-drawOffX + drawOffY) * 30 / 2;
                                int stageY = py - (-drawOffX - drawOffY) * 15 / 4;
                                if (bs.id == 66 || bs.id == 65) {
                                    stageX -= 30;
                                }
                                Game.drawStage(canvas, bs, stageX, stageY);
                                if (Game.stages[bs.id].isNew) {
                                    Game.sprites.draw(canvas, ni * 78 + 43 + 2, i / 2 * 54 + 53 + 3, 45);
                                }
                                // Stages with flag 64 show the count held in entry[0].
                                if (bs.hasFlag(64)) {
                                    int countY = i / 2 * 54 + 49 + 4;
                                    Game.drawDigits(canvas, 71, ":" + entry[0], ni * 78 + 43 + 73 - 2, countY + 3, 2, 4);
                                }
                            }
                            canvas.resetClip();
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        EffectLayer.addConfiguredArea(canvas, 3, i * 53 + 40, 30, 54, 20, 0x50000 | i,
                                new GestureConfig().withPadding(0, 0, 30, 0));
                    }
                    // The scrollbar id 0x40000 sets scrollOffset. It receives the row count
                    // rounded up, 3 visible rows and the cursor group 0x20000.
                    EffectLayer.addConfiguredArea(canvas, 14, 197, 51, 3, 163, 262144,
                            GestureConfig.ofValues(new int[]{(groupedIndices[activeLayer].length + 1) / 2, 3, 131072}));
                    EffectLayer.addConfiguredArrow(canvas, 18, 48 - animTick % 20 / 5 - 5, 39, Game.sprites.frames[9], 3, 16,
                            new GestureConfig().withPadding(20, 5, 20, 5));
                    EffectLayer.addConfiguredArrow(canvas, 18, animTick % 20 / 5 + 192, 39, Game.sprites.frames[9], 1, 18,
                            new GestureConfig().withPadding(5, 20, 20, 5));
                    // Marker position inside the visible window. The cursor is expected to lie
                    // within it.
                    int selx = (cursor - scrollOffset * 2) % 2;
                    int sely = (cursor - scrollOffset * 2) / 2;
                    Game.sprites.frames[0].draw(canvas, selx * 78 + 109, sely * 54 + 80 - 2, Game.sprites.palette);
                    canvas.translate(0, 0);
                    int barX;
                    if (Device.orientation() == 2) {
                        barX = Display.margin() + 0;
                    } else {
                        barX = 0;
                    }
                    int bandWidth = GameState.barWidth(Display.width(), Display.margin() * 2 + 240);
                    ColorUtil overlay = Game.overlay(canvas);
                    GameState.drawBar(overlay, barX, Display.height() - 22 - itemTable[op_mode][2], Game.sprites.frames[39], 0, bandWidth - Display.margin() * 2, -1);
                    if (cursor < groupedIndices[activeLayer].length) {
                        int[] entry = groupedIndices[activeLayer][cursor];
                        String name;
                        int price;
                        // The demolish entry has price -1, so no price is drawn for it.
                        if (entry[0] == -1) {
                            name = "\u62c6\u9664";
                            price = -1;
                        } else {
                            Stage bs = Game.stages[entry[1]];
                            name = bs.name;
                            price = bs.price;
                        }
                        overlay.setColor(ColorUtil.rgb(255, 255, 255));
                        barX += 8;
                        overlay.drawText(name, (float) barX, (float) (Display.height() - 17 + 1 - itemTable[op_mode][2]));
                        if (price != -1) {
                            int priceY = Display.height() - 17 + 1;
                            overlay.setColor(ColorUtil.rgb(255, 255, 255));
                            // Prices above money[0] are shown in red.
                            if (price > Game.record.money[0]) {
                                overlay.setColor(ColorUtil.rgb(200, 0, 0));
                            }
                            overlay.drawString(formatMoney("\u5143", (long) price), bandWidth - Display.margin() - 8, priceY - itemTable[op_mode][2], 4);
                        }
                    }
                    Game.flushOverlay(overlay, 30);
                } else if (op_mode != 10 && op_mode != 12) {
                    drawDetail(canvas);
                }
            }
        } finally {
            canvas.translate(0, 0);
        }
    }

    /**
     * Popup modes leave the screens below them visible, and over a type 2 base they skip
     * centering, except mode 43.
     */
    public final boolean isPopupScene() {
        return op_mode == 2 || op_mode == 4 || op_mode == 14 || op_mode == 3 || op_mode == 43;
    }

    @Override
    public final boolean acceptsEvent(GestureEvent evt) {
        GestureTarget target = evt.target;
        boolean forward;
        if (op_mode == 15) {
            int dir;
            switch (target.kind) {
                case 3:
                    // Tab areas are registered in draw with the id 0x50000 | tab index.
                    if ((target.id & ~0xffff) == 327680) {
                        if (evt.action != 1 && evt.action != 2) {
                            dir = 0;
                        } else {
                            // Only actions 1 and 2 switch tabs. Tapping the tab that is already
                            // active gives 0 and leaves the view as it is.
                            dir = (target.id & 0xffff) - this.activeLayer;
                        }
                        // Tab events are consumed whatever their action, so they are never
                        // forwarded.
                        forward = false;
                        break;
                    }
                    dir = 0;
                    forward = true;
                    break;
                case 18:
                    // Only action 5 steps with an arrow. Id 16 is the left arrow and any other id
                    // steps right.
                    if (evt.action == 5) {
                        Effect ex = Display.addEffect(0, target.x, target.y, target.id == 16 ? 2 : 3, target);
                        if (target.id == 16) {
                            ex.speed = -10.0F;
                            dir = -1;
                        } else {
                            ex.speed = 10.0F;
                            dir = 1;
                        }
                        forward = false;
                        break;
                    }
                    dir = 0;
                    forward = true;
                    break;
                default:
                    dir = 0;
                    forward = true;
                    break;
            }
            if (dir != 0) {
                int previousLayer = this.activeLayer;
                // Adding 3 keeps the sum non-negative before the modulo, so stepping left from
                // layer 0 lands on 2. For a tab tap, dir is the tapped tab minus the current
                // layer, so the result is the tapped tab: from 0, tapping tab 2 gives (2 + 0 + 3)
                // % 3 = 2.
                this.activeLayer = (dir + this.activeLayer + 3) % 3;
                // Index of the last grid row, with two entries per row rounded up. Five entries
                // give 3 rows, so maxRow is 2.
                maxRow = (groupedIndices[this.activeLayer].length + 1) / 2 - 1;
                // A layer switch always restarts at the top of the new list, since the old cursor
                // may lie past its end.
                scrollOffset = 0;
                cursor = 0;
                if (previousLayer != this.activeLayer) {
                    // The left soft label depends on the first entry. A stage with flag 32 uses
                    // label 10 instead of this mode's default from itemTable.
                    if (cursor < groupedIndices[this.activeLayer].length && groupedIndices[this.activeLayer][cursor][0] != -1
                            && Game.stages[groupedIndices[this.activeLayer][cursor][1]].hasFlag(32)) {
                        setSoftLabels(GameState.labels[10], GameState.labels[itemTable[op_mode][1]]);
                    } else {
                        setSoftLabels(GameState.labels[itemTable[op_mode][0]], GameState.labels[itemTable[op_mode][1]]);
                    }
                }
                // Highlights the newly active tab, but only if its area is registered.
                GestureTarget sc = Display.findTarget(3, 0x50000 | this.activeLayer);
                if (sc != null) {
                    Display.addEffect(1, sc.x, sc.y, -1, sc);
                }
            }
        } else {
            forward = true;
        }
        return forward;
    }

    @Override
    public final void setCursorField(int index, int val) {
        // Only the bits above 0xffff of index choose the field, and the value arrives separately
        // in val. 0x20000 sets cursor, 0x40000 sets scrollOffset and 0x50000 sets activeLayer.
        // Other groups are passed on to the superclass.
        int group = ~0xffff & index;
        switch (group) {
            case 131072:
                cursor = val;
                break;
            case 262144:
                scrollOffset = val;
                break;
            case 327680:
                activeLayer = val;
                break;
            default:
                super.setCursorField(group, val);
                break;
        }
    }
}
