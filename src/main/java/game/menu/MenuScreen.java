/*
 * Draws and drives one in-game menu window whose layout and key handling are chosen by the integer
 * mode, which a constructor or a static factory sets. load() rebuilds the lists the mode needs
 * (bounds2, items, buildingIds, choices and others) from the shared GameState. update() handles
 * input for the simple and popup modes and then falls through to handleInput() for the list and
 * detail modes unless a branch has already returned. draw() works out the origin, decides whether
 * this screen shows under the screens above it, and dispatches to drawRows, drawDetail, drawPages
 * or drawDefault. A screen that opens a child through open or switchTo keeps it in parent and
 * reads the child's choice or action on a later update before it clears parent.
 */
package game.menu;

import data.ItemData;
import data.RoomData;
import data.UnitData;
import game.GameState;

import java.util.Vector;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.TextBox;

import data.Notice;
import data.Stage;
import board.Unit;
import board.Tile2;
import app.battle.EffectLayer;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.ui.ColorUtil;
import board.Tile;
import data.Zone;
import ralrarex.android.data.FileCache;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.Localizer;
import ralrarex.android.ui.TextStyle;
import data.Crop;
import data.Scoreboard;
import app.battle.Effect;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.ScreenLock;
import net.pelratra.android.onsen_jamod.Main;
import game2.NameInputDialog;
import ralrarex.android.io.PackedRecord;
import ralrarex.util.ServerUrls;
import board.FormState;
import app.battle.MainScene;

/**
 * Screen type is chosen by mode: the message factory uses 0, the summary factory uses 9, and mode
 * 2 draws rows with icons.
 *
 * 旅馆信息、客户群、购买物品、投资计划等窗口的绘制
 *
 * In-game menu window: list pages, detail pages and message boxes.
 *
 * One screen class whose behaviour is picked by mode. A child screen opened with switchTo is kept
 * in parent, and its choice or action is checked at the start of a later call before parent is
 * cleared.
 *
 * Menu screen whose layout and input depend on op_mode. Drawing assumes a 240 by 240 layout, which
 * is centered on larger displays.
 *
 * Form that rebuilds its per-screen data in load(), choosing the branch by mode. Each branch
 * fills only the fields its screen reads, so a field set by one mode can still hold a value left
 * from an earlier load.
 */
public final class MenuScreen extends GameForm {
    /**
     * Indexed by op_mode: [0] and [1] are soft-label indices and [2] is a vertical offset.
     */
    // 每行: {标签序号, 状态, 参数}
    private static final int[][] itemTable = {
        {0, 0, 13}, {0, 2, 13}, {3, 2, 3}, {0, 2, 3}, {6, 2, 3}, {0, 0, 13}, {0, 2, 12}, {0, 2, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 0, 13}, {0, 2, 0}, {0, 0, 0}, {0, 0, 13}, {0, 2, 0}, {0, 2, 0}, {0, 2, 13}, {0, 0, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 2, 13}, {0, 2, 13}, {0, 2, 13}, {0, 2, 13}, {0, 0, 13}, {0, 0, 13}, {0, 0, 13}, {0, 2, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 2, 13}, {0, 2, 13}, {7, 2, 13}, {7, 0, 13}, {0, 0, 13}, {0, 0, 13}, {0, 2, 13}, {8, 2, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 2, 13}, {0, 0, 13}, {0, 2, 13}, {2, 2, 0}
    };
    /**
     * Row texts for the drawRows lists. The first element of each choices row, the id given to
     * addEntry, indexes this array directly, so every id passed to addEntry must lie between 0 and
     * 26. Ids 22 to 26 are the five sort columns of the mode-43 popup, and handleInput maps those
     * same ids to sort keys 0 to 4.
     */
    private static final String[] labels = {"系统", "保存", "设置", "游戏说明", "高分榜", "welcome", "继续", "重新开始", "删除", "建筑", "信息", "旅馆信息", "收支报告", "客人", "购买", "投资", "物品", "回标题页", "旅游指南", "设施一览", "住宿一览", "相性辞典", "人气", "景色", "费用", "使用", "利益"};
    /**
     * Count-up step per score row of mode 11. Each update adds maxValues2[cursor] to
     * currentValues[cursor] and clamps the sum at maxValues[cursor], so a row needs about target /
     * step updates. Example: a 2000-point row with step 400 is finished after five updates. Rows 5
     * and 10, the subtotal and the total, take 1000000 per step and so reach their larger targets
     * in far fewer updates.
     */
    private static final int[] maxValues2 = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 1000000};
    /**
     * Multipliers that load() applies for mode 11: maxValues[i] = values[i] * thresholds[i]. Row 0
     * is then divided by 500, so 1,000,000 in money with multiplier 1 scores 2000 points, while 12
     * discovered combinations at 800 each score 9600. Rows 5 and 10 are overwritten with sums
     * afterwards, so their multipliers of 1 do not matter for the shown result.
     */
    private static final int[] thresholds = {1, 800, 300, 350, 10, 1, 100, 5000, 3000, 90, 1};
    /**
     * Caption templates for the eleven mode-11 score rows. load() localizes each one and replaces
     * <0> with the row's raw value: row 0 receives a money string from formatMoney, every other
     * row a GameState.formatNumber string. The index of a template must match the index of its
     * value in load().
     */
    private static final String[] labelKeys = {"最终资金  <0>", "相性辞典  <0>个", "投资      <0>种", "客人      <0>种", "来客      <0>人", "小计 <0>P", "旅馆人气  <0>  ", "奖杯     <0>座", "最佳温泉  功效<0>个", "最佳景色  <0>  ", "合计 <0>P !!"};
    /**
     * End index (exclusive) of the two mode-11 score pages: page 0 holds rows 0 to 5 and page 1
     * rows 6 to 10. The last row of each page, 5 and 10, is the sum row; draw() prints it centered
     * at the bottom instead of in the list. load() also uses these ends minus 2 as loop limits,
     * summing rows 0 to 3 into row 5 and rows 0 to 8 into row 10.
     */
    private static final int[] levelEnds = {6, 11};
    /**
     * Layout flag per mode-11 score row. A value of 2 makes the caption use a line of its own, so
     * the value, and for rows 8 and 9 the record name, are drawn 16 pixels lower and the row takes
     * two lines in all.
     */
    private static final int[] categories = {2, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1};
    /**
     * Row captions of the settings screen (mode 6). Its length, 6, is also the cursor wrap that
     * update() uses, so rows added here need matching entries in optionLabels, colorCodes,
     * optionToggles and optionCounts.
     */
    private static String[] buttonLabels = new String[]{"画面", "速度", "BGM", "音效", "货币单位", "画面旋转"};
    /**
     * Choice labels per settings row. Rows 2 and 3 are empty because draw() shows those rows as a
     * number with minus, plus and slider areas instead of labelled choices.
     */
    private static String[][] optionLabels = new String[][]{
        new String[]{"画面优先", "速度优先"}, new String[]{"高速", "普通"}, new String[0], new String[0], new String[]{"元", "美元"}, new String[]{"自动", "固定"}
    };
    /**
     * Option request codes of the six settings rows, passed to getOption and setOption. Each one
     * is a whole multiple of 0x10000, from 0x60000 to 0xB0000, so none equals the cursor
     * (0x20000), scroll (0x40000) or layer (0x50000) field, and getOption and setOption hand every
     * one of them to the GameForm implementation.
     */
    private static int[] colorCodes = new int[]{393216, 458752, 524288, 589824, 655360, 720896};
    /**
     * Rows whose stored value is inverted for display and input. For rows 0 and 1 the shown index
     * is (stored + 1) % 2, and update() applies the same flip before storing, so picking the first
     * label of row 0 stores 1 and the second stores 0.
     */
    private static boolean[] optionToggles = new boolean[]{true, true, false, false, false, false};
    /**
     * How many values each settings row steps through in update(): rows 2 and 3 wrap over 0 to 5,
     * the other rows over 0 and 1. Row 5 keeps its two steps only on the display side, since
     * update() turns the stored orientation into 0 or 1 before stepping.
     */
    private static int[] optionCounts = new int[]{2, 2, 6, 6, 2, 2};
    /**
     * Index of the last two-cell row of the current mode-15 build tab, computed as (entries + 1) /
     * 2 - 1 whenever the tab changes. Example: seven entries fill rows 0 to 3, so maxRow is 3.
     */
    private int maxRow;
    /**
     * Text box shared by the conversation window (mode 0), the help pages (mode 7) and the paged
     * news summary (mode 9). The factories and the mode-7 branch of load() create it with
     * different sizes, so a mode that never sets it must not reach code that draws it.
     */
    private TextBox panel;
    /**
     * Rows of the popup list screens, each {label id, state}. addEntry appends rows with state 1,
     * drawRows draws state 0 in a light grey and other states in dark text, and takeSelection
     * returns the row under the cursor when the player confirms.
     */
    private int[][] choices;
    /**
     * Button labels of the message box modes 1, 8 and 13, split on tabs by setInfo. draw() spaces
     * them 65 pixels apart and update() wraps the cursor over their count.
     */
    private String[] choices2;
    /**
     * Mode-dependent number: mode 31 stores the total monthly upkeep here in load() and prints it
     * in the footer, and mode 42 copies animIndex into it when loading so the first shown reward
     * is remembered.
     */
    private int rank;
    /**
     * Token values substituted into the texts of a mode-0 conversation. It is kept so that every
     * later part of a chained conversation, which update() reads from GameState.sharedTexts, gets
     * the same substitution as the first part.
     */
    private String key;
    /**
     * Item used on the facility in mode 25. The mode-28 list sets it before opening the result
     * screen, and load() reads its stages, flags and use counter, while drawFacilityDetail shows
     * its name and drop sprite.
     */
    private UnitData font;
    private boolean dirty;
    private int messageTimer;
    /**
     * Counters whose meaning depends on mode. In the list screens each entry counts rows drawn
     * with the new-marker, and closing the screen clears that marker on every counted entry (done,
     * isReady, ready, locked or active). Mode 38 holds the guest count per row, mode 43 the sort
     * direction per column, and modes 16 and 25 the seven characterTypes indices of the spa rows.
     */
    private int[] buildingIds;
    /**
     * Mode 25 only: {cost before, popularity before, cost after, popularity after}, filled at the
     * end of load() from the facility type plus the tile's values and read by drawFacilityDetail
     * to roll the numbers from the old to the new value.
     */
    private int[] bounds;
    /**
     * Prize rows from festival.computeSlots(), each {unitDefs index or -1, amount}, where a -1 row
     * is the money prize. Mode 24 fills it and passes the same array to the mode-34 ceremony,
     * which pays it out on its final confirm.
     */
    private int[][] rewards;
    /**
     * List whose element type depends on mode: unitDefs indices as Integer in mode 22, {type,
     * count, fee} rows in mode 31, Tile2 objects in modes 37 and 43, history rows in mode 16, type
     * and row pairs in mode 25, caption strings in mode 34. Every reader casts the elements to the
     * type its own mode stores.
     */
    private Vector items;
    /**
     * Mode 16 only: pages of companyList indices for the combination tab. Element 0 is always an
     * empty array, so scrollOffset 0 shows the affinity table and scrollOffset 1 and later show
     * the pages of combinations.
     */
    private Vector entries;
    private boolean[] flags;
    /**
     * Animation step counters for the four bouncing figures of mode 5, created by parse().
     * loadImage sets them all back to 0 when a new event image is loaded, and draw() advances each
     * by one per frame.
     */
    private int[] counters;
    /**
     * Text of each mode-5 event page, parsed from the part after the ampersand of each row and
     * kept parallel to eventIds.
     */
    private String[] names;
    /**
     * Six sprite slots indexed by event image id. loadImage releases every slot before loading a
     * new image, so at most one image is held at a time, and unload() releases whatever is left.
     */
    private Sprite[] eventAnims;
    /**
     * Two-step state of modes 24 and 34: 0 while the score count-up or the ceremony opening runs,
     * 1 once the result or the award is shown and input is taken.
     */
    private int phase;
    /**
     * Mode 11: localized caption per score row, built in load() with the row's raw value filled
     * in.
     */
    private String[] captions;
    /**
     * Mode 11: target points per score row, the raw value times its multiplier, with rows 5 and 10
     * set to sums.
     */
    private long[] maxValues;
    /**
     * Mode 11: points counted up so far per row; update() moves each one toward maxValues and
     * draw() prints it.
     */
    private long[] currentValues;
    /**
     * Selected build tab of mode 15, 0 to 2, used as the index into groupedIndices. getOption and
     * setOption expose it as field 0x50000 (327680), the same code that the tab touch areas carry
     * in their upper bits.
     */
    private int activeLayer;
    /**
     * Build entries of mode 15 per tab. Each entry is {build limit, facility type index}, except
     * one single-element {-1} row in tab 0 that draw() shows with its own icon and that update()
     * sends to the status screen's enterPlacement.
     */
    private int[][][] groupedIndices;
    private int budget = 0;
    private int accumulated = 0;
    /**
     * Offset added to the drawing origin in draw(). The submenus opened from mode 2 receive
     * originX + 81 and originY + cursor * 25 + 1, so they appear beside the chosen row; mode 43
     * sets its own origin in load().
     */
    private int originX;
    private int originY;

    /**
     * Screen without a mode, used by the static factories, which then fill only what their mode
     * needs. closing stays true until the first update(), and draw() paints nothing while it is
     * true, so the window does not appear before input has been processed once.
     */
    public MenuScreen() {
        super(4);
        closing = true;
    }

    /**
     * Screen of the given mode with the cursor on the first row; load() builds its data
     * afterwards.
     */
    public MenuScreen(int mode) {
        super(4);
        this.mode = mode;
        cursor = 0;
        closing = true;
    }

    /**
     * Used for the submenus that mode 2 opens, which pass a position beside the selected row.
     */
    public MenuScreen(int mode, int originX, int originY) {
        super(4);
        this.mode = mode;
        this.originX = originX;
        this.originY = originY;
        cursor = 0;
        closing = true;
    }

    /**
     * Builds a conversation window (mode 0) from GameState.sharedTexts[type] after substituting
     * tokens from s. The entry is tab-separated as {face, next entry, line, line...}: a face of -1
     * takes gameData.ints[8], and a face still -1 becomes guest type 0. The next-entry index goes
     * to rowCount, where -1 ends the conversation, and the remaining fields become the lines shown
     * one per confirm. Example: "-1\t12\tHi\tBye" shows two lines with the current partner and
     * then continues with entry 12. The entry must have at least three fields because lines[0] is
     * shown at once.
     */
    public static MenuScreen createMessage(int type, String s) {
        GameState state = GameState.getInstance();
        String text = GameState.sharedTexts[type];
        String[] parts = StringUtils.split(s != null ? StringUtils.replaceTokens(text, s) : text, "\t", true);
        int face = Integer.parseInt(parts[0]);
        if (face == -1) {
            face = state.gameData.ints[8];
        }
        // A -1 face in both places falls back to guest type 0, so kind always indexes guestTypes.
        int faceId = face == -1 ? 0 : face;
        MenuScreen m = new MenuScreen();
        m.key = s;
        m.mode = 0;
        m.originX = 0;
        m.originY = 0;
        m.cursor = 0;
        // kind is the guestTypes index of the speaker that draw() shows with name and portrait.
        m.kind = faceId;
        m.rowCount = Integer.parseInt(parts[1]);
        m.lines = new String[parts.length - 2];
        System.arraycopy(parts, 2, m.lines, 0, parts.length - 2);
        // income holds the index of the line currently in the panel; update() advances it on each
        // confirm after the text is complete.
        m.income = 0;
        // 172 by 60 text box with padding 4 and centered text; draw() places it at (36, 90) inside
        // the conversation frame.
        m.panel = new TextBox((byte) 0);
        m.panel.setSize(172.0F, 60.0F);
        m.panel.alignCenter();
        m.panel.setColor(ColorUtil.rgb(0x25, 0x23, 0x36));
        m.panel.setPadding(4);
        m.panel.setText(m.lines[m.income]);
        return m;
    }

    /**
     * Draws a popup list of choices as 25-pixel rows that grow in as animFrame rises from 0 to 3,
     * which takeSelection drives, and moves the box so it stays inside mainPanel. p picks the
     * width (82, 75 or 42) and the pair of row background frames. Mode 2 also draws an icon per
     * row and centers the text, and every row registers a touch area tagged 0x20000 | row. A badge
     * appears on rows whose feature has something flagged, and the cursor arrow shows while this
     * screen is active.
     */
    private final void drawRows(ColorUtil g, int p) {
        // Box height is rows * 25 + 3; six rows give 153 pixels.
        int h = this.choices.length * 25 + (9 - 6);

        int w = (new int[]{82 + (0), 75 + (0), 42 + (0)})[p];
        int x = 0;
        int y = 0;
        // x and y are relative to the canvas origin, so the box is pulled back by how far origin
        // plus size passes the panel. Example: origin x 200, width 82, panel width 240 gives x =
        // 240 - 82 - 200 = -42, so the right edge lands on 240.
        if (g.getOriginX() + w > MainScene.mainPanel.getWidth()) {
            x = MainScene.mainPanel.getWidth() - w - g.getOriginX();
        }
        if (g.getOriginY() + h > MainScene.mainPanel.getHeight()) {
            y = MainScene.mainPanel.getHeight() - h - g.getOriginY();
        }

        g.setColor(ColorUtil.rgb(51, 25, 18));
        // Each fill scales with animFrame / 3: nothing at 0, a third at 1 and the full box at 3,
        // which is the grow-in effect of the popup.
        g.fillRect(x, y, w * this.animFrame / 3, h * this.animFrame / 3);

        g.setColor(ColorUtil.rgb(108, 57, 46));
        g.fillRect(x, y, (w - 1) * this.animFrame / 3, (h - 1) * this.animFrame / 3);

        g.setColor(ColorUtil.rgb(90, 43, 32));
        g.fillRect(x, y, (w - 1) * this.animFrame / 3, 0);

        for (int i = 0; i < this.choices.length; i++) {
            int[] xi = this.choices[i];

            // Scale in thousandths of full size: 1000 * animFrame / 3 gives 0, 333, 666 and 1000
            // over the four grow-in steps.
            int h2 = (1000) * this.animFrame / 3;
            // Frame p * 2 plus 1 for the selected row picks the normal or highlighted background
            // for this width.
            GameState.drawScaled(g, x + 1, y + 1 + i * 25, gameState.sprites.frames[26],
                    gameState.sprites.bitmap, p * 2 + ((i == this.cursor ? 1 : 0)), h2, h2);

            int x1 = x + 5 + 5;
            if (p == 0) {
                x1 += 10;
            }
            int rowY = y + 5 + i * 25;
            int textY = rowY + 3;
            int textX;

            // In mode 2 the row's label id chooses the icon frame: 9 gives 0, 13 gives 1, 14 gives
            // 2, 15 gives 4, 10 gives 5 and 0 gives 6; any other id keeps frame 0.
            if (this.mode == 2) {
                int icon = 0;
                if (xi[0] == 9) {
                    icon = 0;
                }
                if (xi[0] == 13) {
                    icon = 1;
                }
                if (xi[0] == 14) {
                    icon = 2;
                }
                if (xi[0] == 15) {
                    icon = 4;
                }
                if (xi[0] == 10) {
                    icon = 5;
                }
                if (xi[0] == 0) {
                    icon = 6;
                }
                GameState.drawStretched(g, x1 - 16,
                        rowY - ((i == this.cursor ? 1 : 0)), gameState.sprites.frames[15], icon, 18 + 1,
                        18 + 1);

                textX = w / 2 + x + 9;

                // Touch area over the whole row. Its upper bits 0x20000 are the field that
                // getOption and setOption map to cursor, and the low bits carry the row index;
                // mode 2 uses effect type 8, the other lists type 9.
                EffectLayer.spawnEffect(g, 8, x, y + i * 25, w, 25, 0x20000 | i);
            } else {
                textX = x1;
                // Modes 14 and 43 pull their text 4 and 6 pixels left to fit their narrower boxes.
                if (this.mode == 14) {
                    textX -= 4;
                }
                if (this.mode == 43) {
                    textX -= 6;
                }

                EffectLayer.spawnEffect(g, 9, x, y + i * 25, w, 25, 0x20000 | i);
            }

            // The selected row is drawn one pixel higher, matching its raised background and icon.
            if (i == this.cursor) {
                textY--;
            }

            // 文字
            if (xi[1] == 0) {
                // State 0 rows would be greyed; addEntry always stores state 1, so every row built
                // in load() uses the dark text color.
                g.setColor(ColorUtil.rgb(104, 120, 131));
            } else {
                g.setColor(ColorUtil.rgb(2, 10, 28));
            }
            // Mode 2 centers its text (anchor 2) in the right part of the row; the other lists
            // draw it left-aligned at x1.
            if (this.mode == 2) {
                g.drawText(labels[xi[0]], textX, textY, 2);
            } else {
                g.drawText(labels[xi[0]], (float) textX, (float) textY);
            }

            int t = xi[0];
            // 小灯黄色感叹号
            boolean has_suc = false;
            if (t == 9) {
                has_suc = false;
                for (int j = 0; j < gameState.facilityTypes.length && (!has_suc); j++) {
                    if (gameState.facilityTypes[j] != null) {
                        has_suc = gameState.facilityTypes[j].dirty;
                    }
                }
            }
            if (t == 13) {
                for (int j = 0; j < gameState.guestTypes.length && (!has_suc); j++) {
                    if ((gameState.guestTypes[j] != null) && (gameState.guestTypes[j].isSpecialActive())) {
                        has_suc = gameState.guestTypes[j].isReady;
                    }
                }
            }

            if (t == 14) {
                // A null definition leaves has_suc as it was; each non-null one sets it, and the
                // loop ends on the first true, so the row is marked when any unlocked unit still
                // has stock.
                for (int j = 0; j < gameState.unitDefs.length && (!has_suc); j++) {
                    if (gameState.unitDefs[j] != null) {
                        if ((gameState.unitDefs[j].isUnlocked()) && (gameState.unitDefs[j].currentValue > 0)) {
                            has_suc = true;
                        } else {
                            has_suc = false;
                        }
                    }
                }
            }
            if (t == 15) {
                for (int j = 0; j < gameState.crops.length && (!has_suc); j++) {
                    if (gameState.crops[j] != null) {
                        has_suc = gameState.crops[j].ready;
                    }
                }
            }
            if ((t == 10) || (t == 21)) {
                for (int j = 0; j < gameState.companyList.length && (!has_suc); j++) {
                    if (gameState.companyList[j] != null) {
                        has_suc = gameState.companyList[j].locked;
                    }
                }
            }

            if (((t == 10) || (t == 18)) && (BitOps.hasBits(gameState.gameData.ints[6], 8))) {
                for (int j = 0; j < gameState.scoreboards.length && (!has_suc); j++) {
                    if (gameState.scoreboards[j] != null) {
                        has_suc = gameState.scoreboards[j].active;
                    }
                }
            }
            if (has_suc) {
                gameState.sprites.draw(g, x1 - 18, rowY - 1, 45);
            }

            // 光标
            if ((i == this.cursor) && (GameState.isActive(this))) {
                // The arrow goes right of the box when its x is left of 120 and left of it
                // otherwise, so a box near the right edge points inward; the narrow width p 2
                // shifts the right arrow 3 more pixels.
                int offx = 0;
                if (p == 2) {
                    offx = 3;
                }
                if (x < 120) {
                    gameState.sprites.frames[0].draw(g, offx + (x + 1 + w + 1), rowY + 8, gameState.sprites.bitmap);
                } else {
                    gameState.sprites.frames[1].draw(g, x - 2, rowY + 8, gameState.sprites.bitmap);
                }
            }
        }
    }

    /**
     * Registers a scroll bar touch effect (type 12) along the right edge of a panel rectangle from
     * drawPanel, whose array gives [5] as the right edge and [4] and [6] as top and bottom. The
     * effect data holds {total, visible, key} and the tag 0x40000 is the field getOption maps to
     * scrollOffset. Lists with a cursor pass 131072, the cursor field code, as key, and lists that
     * only scroll pass -1.
     */
    private static final void drawScrollBar(ColorUtil g, int[] x, int total, int visible, int key) {
        EffectLayer.spawnEffect(g, 12, x[5] + 2, x[4] + 1, 3, x[6] - x[4] - 2 + (0),
                0x40000, GestureConfig.createWithData(new int[]{total, visible, key}));
    }

    /**
     * Draws a labelled button through GameState.drawLayout with this screen and animTick; callers
     * pass the returned int[4] as the rectangle of a touch effect.
     */
    private final int[] drawButton(ColorUtil g, String s, int x, int y,
            int width, int height, boolean draw) {
        return gameState.drawLayout(g, s, x, y, width, height, draw, this, animTick);
    }

    /**
     * Builds the paged news screen (mode 9) from GameState.newsBodies[type] with tokens from s.
     * The text is measured once so dayCount can hold the number of pages, and draw() shows page p
     * by starting the panel p * 18 * 6 pixels down. update() pages with wrap and closes on confirm
     * after the last page.
     */
    public static final MenuScreen createSummary(int type, String s) {
        String text = StringUtils.replaceTokens(GameState.getInstance().newsBodies[type], s);
        MenuScreen m = new MenuScreen();
        m.mode = 9;
        m.originX = 0;
        m.originY = 0;
        m.cursor = 0;

        m.saveMessage = text;
        m.panel = new TextBox();
        m.panel.setSize(146.0F, 106.0F);
        m.panel.setColor(ColorUtil.rgb(0x25, 0x23, 0x36));
        m.panel.setPadding(6);
        m.panel.setText(text);

        m.panel.measure();
        m.page = 0;
        // 每行 18 像素，每页 6 行
        m.dayCount = ((m.panel.getTextHeight() + 6) / 18 + 5) / 6;
        return m;
    }

	/**
	 * Main index list of most list modes: guest types, crops, facility types, scoreboards, map
	 * objects, units or unitDefs indices, depending on mode. In mode 25 it instead holds the cost
	 * and popularity deltas, and in the mode-16 item tab the unitDefs indices used on the
	 * facility.
	 */
	public int bounds2[];
	/**
	 * Read by the mode-35 discovery window: 1 draws the new groups in pose 1 with effect 15 above
	 * them, any other value uses pose 2 without the effect.
	 */
	public int level;
	/**
	 * Number of updates this screen waits before drawing or taking input: update() counts it down
	 * and returns early until it reaches 0, and draw() paints nothing while it is above 0.
	 * createWithValue sets it for mode 10.
	 */
	public int hoverCount;
	/**
	 * Selects the screen. It must be a valid row of itemTable (0 to 43), because load() and draw()
	 * index that table with it before any mode check.
	 */
	public int mode;
	/**
	 * Changed by takeSelection, moveCursor, the mode branches and setOption field 0x20000, which
	 * the row touch areas target.
	 */
	private int cursor; // 光标位置

	private int scrollOffset; // 显示开始项目
	private int animTick; // 动画计数器
	private int animFrame; // 文本展开计数
	private int animFrame2; // 动画循环索引 (第二)
	/**
	 * Meaning depends on mode: a page of a multi-page panel, the current event image, or the
	 * current effect group in mode 25.
	 */
	private int page; // 页
	/**
	 * Unit shown by the guest info screen (mode 21). With no unit the page cannot change, the stay
	 * label and money stay blank, and only the profile page is reachable.
	 */
	public Unit guest;
	/**
	 * Guest type for modes 21, 26 and 39. In mode 23 it holds the chosen type, null for the clear
	 * row, and mode 20 reads it back from that child to fill the slot.
	 */
	public ItemData guestType;
	/**
	 * Facility type shown by modes 16, 17, 25, 28 and 37. In mode 37 null means the list covers
	 * all facilities and changes both the title and the footer.
	 */
	public Stage background;
	/**
	 * Effect entry whose text names the new effect in the mode-41 discovery window.
	 */
	public Notice frame;

	/**
	 * Draws the detail screens: discovery windows 17, 35 and 41, inn info 18, target groups 20,
	 * guest info 21, item shop 22, group picker 23 and the investment list 29; any other mode goes
	 * on to drawPages. Most panels come from drawPanel, whose array gives the inner box as [7]
	 * left, [4] top, [5] right and [6] bottom, and rows are laid out from those edges. The list
	 * branches also count flagged rows into buildingIds so closing can clear the markers.
	 */
	private void drawDetail(ColorUtil g) {

		switch (mode) {
			case 17:
			case 35:
			case 41:
				// The discovery window draws only while it is the active screen, so a child screen
				// opened over it hides it completely.
				if (GameState.isActive(this)) {
					// Titles are chosen by mode; any other mode in this branch leaves it empty.
					String title = mode == 17 ? "新设施" : "";

					title = mode == 35 ? "新客户群" : title;
					title = mode == 41 ? "新功效" : title;
					// 背景
					gameState.drawWindow(g, 200, 170, 0, title);

					// 框架
					gameState.drawInnerBox(g, 26, 54, 212, 199);

					// 事件图标
					eventAnims[eventIds[page]].animations[0].draw(g, 29f, 58f, eventAnims[eventIds[page]].images, 0);

					// 闪耀动画帧
					switch (mode) {
						case 17:
						case 41:
							eventAnims[eventIds[page]].animations[2].draw(g, 29f, 58f, eventAnims[eventIds[page]].images, animFrame2);
							// The shine animation advances one frame per draw and wraps at the
							// animation's frame count, so its speed follows the redraw rate.
							animFrame2 = ++animFrame2 % eventAnims[eventIds[page]].animations[2].frameCount();
							break;
						case 35:
							// The host switches pose every 16 ticks: 21 during ticks 0 to 15 of
							// each 32 and 13 during ticks 16 to 31.
							int persona = (animTick % 32 < 16) ? 21 : 13;

							gameState.drawCharacter(g, 100, 137, persona, animTick % gameState.charaSprites.animations[persona].frameCount(), gameState.guestTypes[2]);
							break;
					}

					// 显示边界递增
					animFrame++;

					// Text is revealed 3 pixels per draw, up to the 49-pixel box: 16 draws give 48
					// and 17 draws the full height, which is why the continue marker and update()
					// both wait for animFrame 17.
					int hh = animFrame * 3;

					hh = (hh >= 49) ? 49 : hh; // 不超过最大高度

					// 动画实体
					switch (mode) {
						case 17:
							eventAnims[eventIds[page]].draw(g, 120f, 98f, 1);

							// 剪切

							g.setClip(84f, 66f, 72f, 64f);
							// Clipped to a 72 by 64 window so a wide facility stays inside the
							// picture frame.
							gameState.drawFacility(g, background, 90, 97, false, GameState.maxInt(background.spawnRate, 0));
							g.resetClip();
							break;
						case 35:
							// 客户群对象
							if (level == 1) {
								// Each new group in bounds2 stands 20 pixels right of the previous
								// one, starting at x 140.
								for (int i = 0; i < bounds2.length; i++) {
									gameState.drawCharacter(g, 140 + i * 20, 137, 1, animTick % gameState.charaSprites.animations[2].frameCount(), gameState.guestTypes[bounds2[i]]);
								}

								gameState.drawEffect(g, 140, 107, 15, animTick);
							} else {
								for (int i = 0; i < bounds2.length; i++) {
									gameState.drawCharacter(g, 140 + i * 20, 137, 2, animTick % gameState.charaSprites.animations[2].frameCount(), gameState.guestTypes[bounds2[i]]);
								}
							}
							break;

						case 41: {
							eventAnims[eventIds[page]].draw(g, 120f, 98f, 1);

							// 剪切

							g.setClip(84f, 66f, 72f, 64f);
							gameState.drawFacility(g, gameState.facilityTypes[69], 90, 97, false, 0);

							// Uses (animTick + 1) % 24: pose 32 for steps 0 to 14 and 23, pose 6
							// for steps 15 to 22.
							int f = ((animTick + 1) % 24 < 15) || (23 <= (animTick + 1) % 24) ? 32 : 6;

							gameState.drawCharacterPose(g, 120, 105, f, gameState.guestTypes[2], 8);
							g.resetClip();
							break;
						}

					}

					// 剪切主文本
					g.setClip(28f, 146f, 182f, hh);

					// 文本
					String text = null;

					switch (mode) {
						case 17:
							// Facility types with flag 64 leave out the localized 现在 prefix.
							text = (background.hasFlag(64) ? "" : localizeText("现在")) + formatLocalized("可以建造<co=3c64c8><0></co><br>了!!", background.title);
							break;
						case 35:
							// A single new group is named; several show only their count.
							if (bounds2.length == 1) {
								text = formatLocalized("<co=3c64c8><0></co><br>成为了我们的新客户群!!", gameState.guestTypes[bounds2[0]].name);
							} else {
								text = formatCountText("有<0>人<br>成为了我们的新客户群!!", bounds2.length);
							}
							break;
						case 41:
							text = formatLocalized("发现了温泉新功效<br><co=3c64c8><0></co><br>!!", frame.text);
							break;
					}

					// 文本
					TextBox.drawWrapped(g, text, 28f, 146f, 182f, 44f, ColorUtil.rgb(37, 35, 54), 4);

					// 剪切

					g.resetClip();
					// 文本展开完毕后显示继续标记
					if (animFrame >= 17) {
						// Appears once the text is fully revealed, the same point from which
						// update() accepts confirm for these modes.
						gameState.sprites.animations[8].draw(g, 203f, 201f, gameState.sprites.images);

						EffectLayer.spawnAtOrigin();
					}
				}
				break;

			// Inn info with three pages that handleInput cycles: 0 the summary with three
			// selectable rows, 1 the yearly or monthly income and expenses, 2 the stay history
			// with scrolling.
			case 18: {
				// 旅馆信息

				int[] y = drawPanel(g, 218, 202, "旅馆信息 " + (page + 1) + "/3", 8, 24, 21, 80, 7);

				int ch = y[7] + 10;
				int cY = innerOffset(y[4]);

				switch (page) {
					case 0:
						// 旅馆名称

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(gameState.gameData.strings[0], 120f, cY, 2);

						// 奖杯
						int ttt = y[4] + 7 + 6;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("获得奖杯", (float) ch, (float) ttt);

						ttt += 50;
						int trophyX = ch + 6;

						for (int i = 0; i < gameState.badges.length; i++) {
							int xx = trophyX + i * 24;

							// Obtained badges are drawn normally; a missing one draws part 2 of
							// its icon under a black filter as a silhouette, shifted and cut by
							// element 5 of part 0, and the filter is then set back to (0, 255, 0).
							if (gameState.badges[i].obtained) // 已获得?
							{
								gameState.drawTrophy(g, gameState.badges[i], xx, ttt, animTick);
							} else {
								// 阴影
								g.setFilterColor(0, 0, 0);

								// 阴影对象

								int[] face = gameState.sprites.animations[77].getPart(gameState.badges[i].iconIndex, 0);
								int shrink = face[5];

								int[] xxx = gameState.sprites.animations[77].getPart(gameState.badges[i].iconIndex, 2);

								g.drawImage(gameState.sprites.images[xxx[1]], xxx[6] + xx, xxx[7] + ttt + shrink, xxx[2], xxx[3] + shrink, xxx[4], xxx[5] - shrink);
								g.setFilterColor(0, 255, 0);
							}
						}

						// 最佳景色
						ttt += 6;

						int xVar = 122;
						int l1X = 90;
						int l2X = 150;

						// When not interactive the value box is 10 pixels narrower and shifted
						// right, and the value column moves 5 pixels.
						if (!isInteractive()) {
							xVar -= 10;
							l1X += 10;
							l2X += 5;
						}

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("最佳景色 ", (float) ch, (float) ttt);

						// 方块
						if (cursor == 0) // 选定?
						{
							g.setColor(ColorUtil.rgb(255, 157, 187));
							g.fillRect(l1X, ttt - 1, xVar, 14f);
						}

						// The three rows carry 131072 plus their index (131072, 131073, 131074),
						// the cursor field, so touching a row selects it; handleInput opens mode
						// 40, 38 or 31 for the selected row.
						EffectLayer.spawnEffect(g, 3, l1X, ttt - 1, xVar, 14, 131072);

						// 景色最高值
						int bonus = 0;

						// Best scenery is the highest power among map objects having both flags
						// 131072 and 0x8000; if none has power above 0 the value shows as --.
						for (int i = 0; i < gameState.mapData.objects.size(); i++) {
							Tile2 space = (Tile2) gameState.mapData.objects.elementAt(i);

							if (space.hasFlag(131072) && space.hasFlag(0x8000) && bonus < space.power) {
								bonus = space.power;
							}
						}

						if (bonus == 0) {
							g.setColor(ColorUtil.rgb(30, 30, 30));
							g.drawTextAligned("--", l2X, ttt, 2);
						} else {
							gameState.drawNumber(g, 74, String.valueOf(bonus), l2X, ttt, 0, 2);
						}

						if (cursor == 0) {
							gameState.sprites.animations[0].draw(g, 220f, ttt + 6, gameState.sprites.images);
						}
						// 投宿人数
						cY = ttt + 16;

						// Counts units in state 1 that have a room assigned.
						int lodgers = 0;

						for (int i = 0; i < gameState.units.size(); i++) {
							Unit guest = (Unit) gameState.units.elementAt(i);

							if (guest.state == 1) {
								if (guest.room != null) {
									lodgers++;
								}
							}
						}

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("住宿客人", (float) ch, (float) cY);

						// 方块
						if (cursor == 1) // 选定?
						{
							g.setColor(ColorUtil.rgb(255, 157, 187));
							g.fillRect(l1X, cY - 1, xVar, 14f);
						}

						EffectLayer.spawnEffect(g, 3, l1X, cY - 1, xVar, 14, 131073);

						g.setColor(ColorUtil.rgb(30, 30, 30));

						g.drawTextAligned(formatCountText("<0>人", lodgers), l2X, cY, 2);

						if (cursor == 1) {
							gameState.sprites.animations[0].draw(g, 220f, cY + 6, gameState.sprites.images);
						}

						// 维护费
						cY += 16;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("维护费", (float) ch, (float) cY);

						// 方块
						if (cursor == 2) // 选定?
						{
							g.setColor(ColorUtil.rgb(255, 157, 187));
							g.fillRect(l1X, cY - 1, xVar, 14f);
						}

						EffectLayer.spawnEffect(g, 3, l1X, cY - 1, xVar, 14, 131074);

						g.setColor(ColorUtil.rgb(30, 30, 30));

						g.drawTextAligned(formatLocalized("<0>/月", formatMoney("元", (long) gameState.getUpkeep())), l2X, cY, 2);

						if (cursor == 2) {
							gameState.sprites.animations[0].draw(g, 220f, cY + 6, gameState.sprites.images);
						}
						// 来访人数
						cY += 16 + 4;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("来客", (float) ch, (float) cY);

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(formatCountText("<0>人", gameState.gameData.values[22]), 115f, cY, 4);

						// 适用相性
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("适用相性", 125f, (float) cY);

						// Sums the map's placed count of every discovered combination, those with
						// selectedIndex 1.
						int constant = 0;

						for (int i = 0; i < gameState.companyList.length; i++) {
							if (gameState.companyList[i].selectedIndex == 1) {
								constant += gameState.mapData.typeCounts[i];
							}
						}

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(formatCountText("<0>个", constant), y[5] - 10, cY, 4);

						// 底部
						cY = footerY(y[6]);

						// 描述
						g.setColor(ColorUtil.rgb(60, 100, 200));

						// Footer text follows the cursor row; any other cursor leaves it empty.
						String text = (cursor == 0) ? "旅馆内景色最佳设施" : "";

						text = (cursor == 1) ? "目前入住人数" : text;
						text = (cursor == 2) ? "每月所需要的维护费总额" : text;

						g.drawTextAligned(text, 120f, cY, 2);

						break;

					case 1: {
						// 收支

						int x = ch - 10;
						// cursor 0 shows the yearly table and 1 the monthly one; handleInput moves
						// this cursor over two rows with one visible.
						String[] type = {"年度收支", "月度收支"};

						// 标题
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText(type[cursor], (float) (x + 10), (float) cY);
						g.drawText("收入", (float) (x + 88), (float) cY);
						g.drawText("支出", (float) (x + 166), (float) cY);

						// 目录
						drawListScroll(g, y, 2, 1, 131072);

						int bY = y[7] + 10;
						int h = y[4];
						long tax1 = 0;
						long tax2 = 0;

						// statTables[(cursor + 1) % 2] gives table 1 for cursor 0 and table 0 for
						// cursor 1; each table has an income row [0] and an expense row [1].
						long[][] stats = gameState.statTables[(cursor + 1) % 2];

						// 最后一行为合计
						for (int i = 0; i <= 7; i++) {
							// Rows 0 to 6 are categories added into tax1 and tax2, and row 7
							// prints those sums, so every category is counted before the total
							// row. expenseCategories bit 1 shows the income column and bit 2 the
							// expense column, and the array is also read at index 7 for the total
							// row.
							int hi = h + 9 + i * 16;
							String label;
							long temp1;
							long temp2;

							if (i == 7) {
								label = "合计";
								temp1 = tax1;
								temp2 = tax2;
							} else {
								label = GameState.expenseLabels[i];
								temp1 = stats[0][i];
								temp2 = stats[1][i];

								tax1 += temp1;
								tax2 += temp2;
							}

							int xx = bY + 36;

							if (!isInteractive()) {
								xx += 20;
							}

							// 项目文本
							g.setColor(ColorUtil.rgb(60, 100, 200));

							g.drawString(textStyle("10,,+1"), label, xx, hi, 4);

							int[] pos1 = gameState.layoutColumn(xx + 5, y[5] - 10, 5, 0, 2);

							if (BitOps.hasBits(GameState.expenseCategories[i], 1)) // 显示?
							{
								g.setColor(ColorUtil.rgb(30, 30, 230));
								g.drawString(textStyle("10,,+1"), formatMoney("\\", temp1), pos1[1], hi, 4);
							}

							int[] pos2 = gameState.layoutColumn(bY + 43, y[5] - 10, 5, 1, 2);

							if (BitOps.hasBits(GameState.expenseCategories[i], 2)) // 显示?
							{
								g.setColor(ColorUtil.rgb(230, 30, 30));
								g.drawString(textStyle("10,,+1"), formatMoney("\\", temp2), pos2[1], hi, 4);
							}

							// 分隔线
							g.setColor(ColorUtil.rgb(240, 240, 255));

							g.drawLine(bY + 24, hi + 12, y[5] - 6, hi + 12);
						}

						cY = footerY(y[6]);
						// 来客人数
						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawText("来客", (float) (bY + 100), (float) cY);
						g.drawTextAligned("人", y[5] - 10, cY, 4);
						g.setColor(ColorUtil.rgb(30, 30, 230));
						// The visitor count is stored in column 7 of the income row of the
						// selected table.
						g.drawTextAligned(String.valueOf(stats[0][7]), y[5] - 10 - 14, cY, 4);
						break;
					}

					case 2:
						// 住宿记录

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawText("住宿记录", (float) ch, (float) cY);
						g.drawTextAligned("使用金额", y[5] - 10, cY, 4);

						// 目录
						drawListScroll(g, y, gameState.historyLog.size() + 1, 7, 0xffffffff);

						int t1 = y[4] + 7 + 4;

						g.setColor(ColorUtil.rgb(206, 187, 153));
						g.drawLine(ch + 30 + 3, y[4] + 2, ch + 30 + 3, y[6] - 3);

						for (int i = 0; i < 7; i++) {
							// 行索引 (0 为当前月份)

							int idx = scrollOffset + i;

							int[] nnn = null;

							// Row idx shows historyLog[idx - 1]; idx 0 has no entry and is always
							// drawn as the current month header.
							if (idx - 1 >= 0 && idx - 1 < gameState.historyLog.size()) {
								nnn = (int[]) gameState.historyLog.elementAt(idx - 1);
							}

							// Slots past the end of the history draw nothing and do not advance
							// t1, so the list simply ends.
							if ((idx == 0) || (nnn != null)) {
								// 月份行
								if ((idx == 0) || (nnn[2] == 3)) {
									// Month headers take their month from entry [3], or from
									// gameData.values[1] for the top row, and are shown one-based.
									int aaa = (idx != 0) ? nnn[3] : gameState.gameData.values[1];

									g.setColor(ColorUtil.rgb(60, 100, 200));
									g.fillRect(ch - 1, t1 - 1, y[5] - 10 - ch + 1 + 1, 14f);

									g.setColor(ColorUtil.rgb(255, 255, 255));
									g.drawText(formatCountText("<0>月", aaa + 1), (float) (ch + 6), (float) t1);
								} else {
									// Other entries are {time in minutes, guest type, kind,
									// value}: the time shows as hours and minutes, kind 0 is a
									// check-in on a gold mark, 1 a payment of [3] on a blue mark,
									// and 2 a consecutive stay of [3] days.
									int dol = nnn[1];

									int aaa = nnn[0] / 60;
									int vip = nnn[0] % 60;

									if (nnn[2] == 0) {
										g.setColor(ColorUtil.rgb(255, 220, 128));
										g.fillRect(ch, t1 - 1, 30f, 14f);
									}

									if (nnn[2] == 1) {
										g.setColor(ColorUtil.rgb(128, 160, 255));
										g.fillRect(ch, t1 - 1, 30f, 14f);
									}

									g.setColor(ColorUtil.rgb(30, 30, 30));
									g.drawTextAligned(aaa + ":" + StringUtils.padLeft(String.valueOf(vip), '0'), ch + 30, t1, 4);

									gameState.drawCharacterPose(g, ch + 30 + 10 + 6, t1 + 12, 28, gameState.guestTypes[dol], 0);

									// 客人名称
									g.setColor(ColorUtil.rgb(30, 30, 30));
									g.drawStyledText(textStyle("10,,+1"), gameState.guestTypes[dol].name, ch + 30 + 10 + 10, t1);

									if (nnn[2] == 0) // 入住?
									{
										g.drawString(textStyle("10,,+1"), "入住", y[5] - 10, t1, 4);
									}

									if (nnn[2] == 1) // 使用金额
									{
										g.drawString(textStyle("10,,+1"), formatMoney("元", (long) nnn[3]), y[5] - 10, t1, 4);
									}

									if (nnn[2] == 2) // 连住?
									{
										g.drawString(textStyle("10,,+1"), formatCountText("连住第 <0>天", nnn[3]), y[5] - 10, t1, 4);
									}
								}

								// 到行
								t1 += 18;
							}
						}
						cY = footerY(y[6]);
						g.setColor(ColorUtil.rgb(60, 100, 200));
						// 描述
						g.drawTextAligned(formatCountText("住宿记录最多显示 <0>条", 60), 120f, cY, 2);
						break;
				}
				break;
			}

			case 20: {
				// 目标客户群

				int[] x = drawPanel(g, 218, 154, "目标客户群", 8, 24, 21, 80, 0);

				// Slots are the promoted guest groups; gameState.slots holds guestTypes indices
				// with -1 for an empty slot.
				gameState.drawInnerBox(g, x[7], x[4], x[5], x[6]);

				int ch = x[7] + 10;
				int cY = innerOffset(x[4]);

				gameState.drawCharacter(g, ch + 6, cY + 12, 1, 0, gameState.guestTypes[4].portrait);
				// 文本
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("更改宣传的客户群对象", ch + 20, cY, 1);

				cY = x[4] + 7 - 10;

				// 分隔线
				g.setColor(ColorUtil.rgb(206, 187, 153));
				g.drawLine(ch + 30 - 5, x[4] + 2, ch + 30 - 5, x[6] - 3);

				g.setColor(ColorUtil.rgb(0, 0, 255));
				gameState.sprites.draw(g, ch + 5 - 3, cY + 11, 69, 0);
				gameState.sprites.draw(g, ch + 5 - 10, cY + 75, 68, 0);

				for (int i = 0; i < gameState.slots.length; i++) {
					// 索引
					ItemData dol = null;

					if (gameState.slots[i] != -1) {
						dol = gameState.guestTypes[gameState.slots[i]];
					}

					// 坐标
					int[] pos = gameState.layoutColumn(ch + 25 + 5, x[5] - 5, 2, i, gameState.slots.length);
					int w = (pos[1] - pos[0]) / 2;
					int xx = pos[0] + w;
					int yy = cY + 80 - 19;

					// 动画帧 (选定时)
					int type = 0;

					// 光标
					if (cursor == i) // 选定?
					{
						// Only the selected slot animates its character and gets the blue
						// background; the others stay on frame 0.
						type = animTick % gameState.charaSprites.animations[2].frameCount();

						g.setColor(ColorUtil.rgb(128, 200, 255));
						g.fillRect(xx - 23, yy - 32, 46f, 40f);
					}

					// The touch area is 66 by 160 and reaches far above the slot so the whole
					// column can be tapped; its tag selects the slot through the cursor field.
					EffectLayer.spawnEffect(g, 3, xx - 23 - 10, yy - 32 - 60, 66, 160, 0x20000 | i);

					// 角色
					if (dol != null) {
						gameState.drawCharacter(g, xx, yy + 2, 2, type, dol);
					}

					// 满足值条
					int barY = yy - 48;

					GameState.drawGauge(g, xx - 23, barY, gameState.sprites.animations[66], gameState.sprites.images, 0, 1000, 1000, 46);
					gameState.sprites.draw(g, xx + 23, barY, 66, 1);

					if (dol != null) {
						// Satisfaction bar width is bonusCount * 40 / (duration - 1), capped at
						// 40. Example: 5 points with duration 11 gives 5 * 40 / 10 = 20 pixels.
						int bbb = GameState.minInt(dol.bonusCount * 40 / (dol.getDuration() - 1), 40);

						if (bbb > 0) {
							barY += 3;
							GameState.drawGauge(g, xx - 23 + 3, barY, gameState.sprites.animations[67], gameState.sprites.images, 0, 1000, 1000, bbb);
						}

					}

					// 人气
					int textY = yy + 5;

					GameState.drawBadge(g, xx - 23 - 1, textY + 10 - 1);

					if (dol != null) {
						textY += 10;
						gameState.drawNumber(g, 29, String.valueOf(dol.timeLeft), xx, textY + 1, 0, 2);
					}
					// 选定图标
					if (cursor == i) // 选定?
					{
						gameState.sprites.draw(g, xx - 28, yy - 26, 1);
					}

				}

				// 底部
				cY = footerY(x[6]);

				// 索引
				int vvv = gameState.slots[cursor];
				ItemData dol = null;

				if (vvv != -1) {
					dol = gameState.guestTypes[vvv];
				}

				g.setColor(ColorUtil.rgb(30, 30, 30));

				if (dol != null) {
					g.drawText(dol.name, (float) ch, (float) cY);
				} else {
					g.drawText("未设定", (float) ch, (float) cY);
				}
				// 所持金
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("所持金", 146f, cY, 4);

				// 所持金数值
				g.setColor(ColorUtil.rgb(30, 30, 30));
				g.drawTextAligned((dol != null) ? formatMoney("元", (long) dol.maxTurns) : "", x[5] - 10, cY, 4);

				break;
			}

			case 21: {
				// 住客信息

				int h = (guest != null) ? 7 : 4;

				int[] x = drawPanel(g, 218, 186, "住客信息 " + (page + 1) + "/2", 8, 24, 21, 80, h);

				gameState.drawInnerBox(g, x[7], x[4], x[5], x[6]);

				ItemData cc = guestType;
				int ch = x[7] + 10;
				int cY = innerOffset(x[4]);
				// 标准文本
				int bY = 100;

				if (page == 0) {
					// 客户群名称
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned(cc.name, (float) bY, cY, 2);

					// 住宿状态
					if (guest != null) {
						// Stay label: day visitor for stayDays 0 with flag 4096, a normal stay for
						// 1, the consecutive-day count for 2 and more; stayDays 0 without the flag
						// leaves it empty.
						String vip = (guest.stayDays == 0) && (BitOps.hasBits(guest.flags, 4096)) ? "一日归" : "";

						vip = (guest.stayDays == 1) ? "住宿" : vip;
						vip = (guest.stayDays >= 2) ? formatCountText("连住第 <0>天", guest.stayDays) : vip;

						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawTextAligned(vip, x[5] - 10, cY, 4);
					}

					cY = x[4] + 7 + 8;
					// 角色显示
					bY = ch + ((95 - ch) / 2);

					gameState.drawCharacter(g, bY, cY + 48 + 12, 2, animTick % gameState.charaSprites.animations[2].frameCount(), cc);

					// 客人
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "客人", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawString(TextStyle.parse("10,,+1"), gameState.shopItems[cc.kind].zoneName, x[5] - 10, cY, 4);
					cY += 16;

					// 住宿次数
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "住宿 ", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawString(textStyle("10,,+1"), formatCountText("<0>回", cc.score), x[5] - 10, cY, 4);
					cY += 16;

					// 所持金
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "所持金", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawString(textStyle("10,,+1"), (guest != null) ? formatMoney("元", (long) guest.money) : "", x[5] - 10, cY, 4);
					cY += 16;

					// 人气
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "人气", 100f, cY);

					cY += 16;

					g.setColor(ColorUtil.rgb(30, 30, 30));
					// The popularity value is drawn 18 pixels up because cY was already moved to
					// the next line; it lines up with the 人气 caption.
					g.drawString(TextStyle.parse("10,,+1"), GameState.formatNumber((long) cc.timeLeft), x[5] - 10, cY - 2 - 16, 4);

					// 满足值
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawStyledText(textStyle("10,,+1"), "满足值", 100f, cY);

					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawString(textStyle("10,,+1"), "" + cc.bonusCount + "/" + cc.getDuration(), x[5] - 10, cY - 2, 4);

					// 满足值条

					int vvv = x[6] - 38 + 10;

					gameState.sprites.draw(g, x[7] + 10, vvv, 69);

					int tan = x[7] + 10 + 15;

					vvv += 2;

					GameState.drawGauge(g, tan - 1, vvv, gameState.sprites.animations[66], gameState.sprites.images, 0, 1000, 1000, 168);
					gameState.sprites.draw(g, tan + 168 - 1, vvv, 66, 1);

					// Wide satisfaction bar: bonusCount * 162 / (duration - 1), capped at 162,
					// drawn only when above 0.
					int bbb = GameState.minInt(cc.bonusCount * 162 / (cc.getDuration() - 1), 162);

					if (bbb > 0) {
						GameState.drawGauge(g, tan + 3 - 1, vvv + 3, gameState.sprites.animations[67], gameState.sprites.images, 0, 1000, 1000, bbb);
					}

					// 底部
					cY = footerY(x[6]);

					// 描述
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("住宿客人的信息", 120f, cY, 2);

				} else if (page == 1) {
					// 使用过的设施

					Vector t = guest.usageLog;
					int ih = t.size() + 1; // 最后一行为合计

					// 标准文本
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawText("设施", (float) ch, (float) cY);
					g.drawTextAligned("费用", x[5] - 10, cY, 4);
					g.drawTextAligned("满足", x[5] - 80, cY, 4);

					drawListScroll(g, x, ih, 7, 0xffffffff);

					// 目录
					int vvv = x[4] + 7;

					// Up to seven rows from scrollOffset; index t.size() is the totals row,
					// preceded by a separator that adds 4 pixels.
					for (int i = scrollOffset; (i < (scrollOffset + 7)) && (i < ih); i++) {
						String fitText;

						if (i == t.size()) {
							// 分隔线

							g.setColor(ColorUtil.rgb(206, 187, 153));
							g.drawLine(x[7] + 2, vvv, x[5] - 3, vvv);
							vvv += 4;

							g.setColor(ColorUtil.rgb(60, 100, 200));
							g.drawText("合计", (float) ch, (float) vvv);

							// 合计
							int price = 0;
							int fit = 0;

							// Totals skip -1 values so entries without money or points add
							// nothing.
							for (int i1 = 0; i1 < t.size(); i1++) {
								int[] cost = (int[]) ((Object[]) t.elementAt(i1))[1];

								if (cost[1] != -1) {
									price += cost[1];
								}

								if (cost[2] != -1) {
									fit += cost[2];
								}

							}

							g.setColor(ColorUtil.rgb(30, 30, 30));
							g.drawTextAligned(formatMoney("元", (long) price), x[5] - 10, vvv, 4);

							fitText = formatCountText("<0>P", fit);
						} else {
							Object[] information = (Object[]) t.elementAt(i);
							int[] cost = (int[]) information[1];

							g.setColor(ColorUtil.rgb(30, 30, 30));
							g.drawText((String) information[0], (float) ch, (float) vvv);
							g.drawTextAligned(cost[1] == -1 ? "" : formatMoney("元", (long) cost[1]), x[5] - 10, vvv, 4);

							fitText = cost[2] == -1 ? "" : formatCountText("<0>P", cost[2]);
						}

						g.drawTextAligned(fitText, x[5] - 80, vvv, 4);
						vvv += 16;
					}

					// 描述
					cY = footerY(x[6]);

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("使用过的设施记录", 120f, cY, 2);

				}

				break;
			}

			case 22:
				// 购买物品
				int[] y = drawPanel(g, 218, 186, "购买物品", 8, 24, 21, 80, 4);
				int ch = y[7] + 10;
				int cY = innerOffset(y[4]);

				// 目录
				drawListScroll(g, y, items.size(), 5, 131072);

				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("价格", y[5] - 10, cY, 4);
				g.drawTextAligned("库存", (y[5] - 80) + 9, cY, 4);

				g.drawText("合计", (float) ch, (float) cY);

				// 商品总数
				g.setColor(ColorUtil.rgb(30, 30, 30));
				g.drawTextAligned(formatCountText("<0>类", items.size()), 65 + ch, cY, 4);
				cY = y[4] + 7;

				for (int i = scrollOffset; (i < (scrollOffset + 5)) && (i < items.size()); i++) {
					int idx = ((Integer) (items.elementAt(i))).intValue(); // 数据索引
					UnitData ming = gameState.unitDefs[idx];

					if (cursor == i) // 选定?
					{
						g.setColor(ColorUtil.rgb(200, 200, 255));
						g.fillRect(ch - 1, cY - 1, y[5] - 10 - ch + 2, 14f);
					}

					// Each row's touch area uses mode-16 gesture config and the cursor field tag,
					// so a touch selects that row.
					EffectLayer.spawnEffect(g, 11, ch - 1, cY - 1, y[5] - 10 - ch + 2, 14, 0x20000 | i, GestureConfig.createWithMode(16));

					// 名称
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledText(textStyle("10,,+1"), ming.name, ch + 20, cY);

					// 价格
					int price = ming.getEffectValue();

					g.setColor(ColorUtil.rgb(30, 30, 30));

					// 资金不足时红色
					if (gameState.gameData.longs[0] < price) {
						g.setColor(ColorUtil.rgb(200, 0, 0));
					}

					g.drawString(textStyle("10,,+1"), formatMoney("元", (long) price), y[5] - 10, cY, 4);

					// 种类
					gameState.drawCategoryIcon(g, ch, cY - 3, ming.category);

					if (ming.done) {
						gameState.sprites.draw(g, ch - 6, cY - 2, 45);
					}

					// 库存
					if ((ming.currentValue != -1) && (!ming.hasFlag(2))) {
						gameState.drawNumber(g, 31, String.valueOf(ming.currentValue), y[5] - 80, cY + 2, 0, 4);
					}

					// 选择图标
					if (cursor == i) {
						gameState.sprites.animations[1].draw(g, ch - 10, cY + 6, gameState.sprites.images);
					}

					// 进入下一行
					cY += 16;

					// Counts each drawn row whose item carries the new-marker; both closing paths
					// of the shop clear done on every counted item.
					if (ming.done) {
						buildingIds[ming.index]++;
					}
				}

				if (items.size() == 0) {
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned("售罄", 120f, cY, 2);
				}

				// 底部
				cY = (y[6] - 21) - 16;
				g.setColor(ColorUtil.rgb(206, 187, 153));
				g.drawLine(y[7] + 2, cY, y[5] - 3, cY);
				cY += 4;

				// 现在光标的项目
				UnitData ming = null;

				// With an empty list cursor 0 is not below size 0, so the footer stays blank.
				if (cursor < items.size()) {
					ming = gameState.unitDefs[((Integer) (items.elementAt(cursor))).intValue()];
				}

				if (ming != null) {
					// 项目描述
					TextBox.drawText(textStyle("10,,+1"), g, ming.description, y[7] + 10, cY, y[5] - y[7] - 20, 32f, ColorUtil.rgb(30, 30, 30), 4);

					if (!ming.hasFlag(2)) // 显示?
					{
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawStyledText(textStyle("-1,+10"), "所有数", 130f, cY + 16);

						// 持有数
						int have = gameState.goodsStock[ming.index];

						// Items with baseCost 1 show visitCounts at gridA[0][1] as the owned count
						// instead of goodsStock.
						int set = (ming.baseCost == 1) ? gameState.visitCounts[ming.gridA[0][1]] : have;

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextAligned(formatCountText("<0>个", set), y[5] - 10, cY + 16, 4);
					}

				}

				// 底部
				cY = footerY(y[6]);

				// 描述
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("点击确定购买物品", 120f, cY, 2);

				break;

			case 23:
				// 变更目标客户群

				int[] h = drawPanel(g, 218, 186, "变更目标客户群 " + (page + 1) + "/2", 8, 24, 21, 80, 7);

				gameState.drawInnerBox(g, h[7], h[4], h[5], h[6]);

				ch = h[7] + 10;
				cY = innerOffset(h[4]);

				if (page == 0) {
					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawText("合计", (float) ch, (float) cY);
					g.setColor(ColorUtil.rgb(30, 30, 30));
					// The type count leaves out the -1 clear row.
					g.drawTextAligned(formatCountText("<0>类", bounds2.length - 1), 65 + ch, cY, 4);

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("所持金", h[5] - 10, cY, 4);

				} else {
					if (isInteractive()) {
						gameState.sprites.draw(g, 54f, cY - 1, 32, 1);

					} else {
						gameState.sprites.draw(g, 86f, cY - 1, 32, 1);
					}

					g.setColor(ColorUtil.rgb(60, 100, 200));
					g.drawTextAligned("星越多越难满足", 130f, cY, 2); // 描述
				}

				// 目录
				drawListScroll(g, h, bounds2.length, 5, 131072);

				int ckf = h[4] + 7 + 3;

				for (int i = 0; i < 5; i++) {

					int posValue = scrollOffset + i;

					if (posValue < bounds2.length) // 数据有?
					{
						// A -1 entry has no type, so the row shows the clear-slot text instead of
						// a character.
						ItemData dol = (bounds2[posValue] != -1) ? gameState.guestTypes[bounds2[posValue]] : null;

						// 当前设定中的客户群?
						boolean cdf = GameState.indexOf(gameState.slots, bounds2[posValue]) != -1;

						if (cdf) {
							g.setColor(ColorUtil.rgb(200, 255, 200));
							g.fillRect(ch - 1, ckf - 1, h[5] - 10 - ch + 1, 18 + 1);

						}

						// 选定?
						if (cursor == posValue) {
							g.setColor(ColorUtil.rgb(200, 200, 255));
							g.fillRect(ch - 1, ckf - 1, h[5] - 10 - ch + 1, 18 + 1);

						}

						EffectLayer.spawnEffect(g, 11, ch - 1, ckf - 1, h[5] - 10 - ch + 1, 18 + 1, 0x20000 | posValue, GestureConfig.createWithMode(16));

						if (dol == null) {
							g.setColor(ColorUtil.rgb(30, 30, 30));

							g.drawTextAligned("[  解除设定  ]", ((h[5] - 10) - ch) / 2 + ch, ckf + 2, 2);
						} else {
							gameState.drawCharacter(g, ch + 8, ckf + 12 + 5, 28, 0, dol);

							if (dol.isReady) {
								gameState.sprites.draw(g, ch - 4, ckf, 45);

							}

							if (page == 0) {
								g.setColor(ColorUtil.rgb(30, 30, 30));
								g.drawText(dol.name, (float) (ch + 30), (float) ckf);
								g.setColor(ColorUtil.rgb(30, 30, 30));
								g.drawTextAligned(formatMoney("元", (long) dol.maxTurns), h[5] - 10, ckf, 4);

							} else {
								// 星级
								int pri = 0;

								// Star count from level: up to 0 gives 1, up to 2 gives 2, up to 5
								// gives 3, up to 8 gives 4, up to 10 gives 5, above that 6. Five
								// star sprites are drawn, so 5 and 6 both fill all five, while
								// diff[pri - 1] picks one of six texts.
								if (dol.level <= 0) {
									pri = 1;
								} else if (dol.level <= 2) {
									pri = 2;
								} else if (dol.level <= 5) {
									pri = 3;
								} else if (dol.level <= 8) {
									pri = 4;
								} else if (dol.level <= 10) {
									pri = 5;
								} else {
									pri = 6;
								}

								for (int k = 0; k < 5; k++) {
									gameState.sprites.draw(g, ch + 30 + k * 14, ckf - 1, 32, (k < pri) ? 1 : 0);

								}

								String[] diff = {"非常简单", "简单", "稍有难度", "难", "非常难", "难上加难"};

								g.setColor(ColorUtil.rgb(30, 30, 30));
								g.drawText(diff[pri - 1], (float) (ch + 30 + 56 + 13 + 6), (float) ckf);
							}

						}

						if (cursor == posValue) {
							gameState.sprites.animations[1].draw(g, ch - 10, ckf + 9, gameState.sprites.images);
						}

						// 满足值条

						ckf += 18 - 5;

						if (dol != null) {
							g.setColor(ColorUtil.rgb(128, 128, 128));
							g.fillRect(ch + 30, ckf, h[5] - 10 - (ch + 30), 3f);

							int modw = h[5] - 10 - (ch + 30) - 2;

							g.setColor(ColorUtil.rgb(188, 210, 249));
							g.fillRect(ch + 30 + 1, ckf + 1, modw, 1f);

							// Thin bar scaled to the row width: bonusCount * modw / (duration -
							// 1), capped at modw.
							int bar = GameState.minInt(dol.bonusCount * modw / (dol.getDuration() - 1), modw);

							g.setColor(ColorUtil.rgb(255, 135, 0));
							g.fillRect(ch + 30 + 1, ckf + 1, bar, 1f);
						}

						ckf += 9;

						if (dol != null) {
							if (dol.isReady) {
								// Counts by list position; closing the picker clears isReady of
								// the types at the counted positions.
								buildingIds[posValue] += 1;
							}
						}
					}
				}

				// 底部

				cY = footerY(h[6]);

				// The -1 clear row leaves dol null, so the footer values stay blank.
				ItemData dol = (bounds2[cursor] != -1) ? gameState.guestTypes[bounds2[cursor]] : null;

				if (page == 0) {
					g.setColor(ColorUtil.rgb(30, 30, 30));

					if ((dol != null) && (dol.typeCount != -1)) {
						g.drawTextAligned(ItemData.effectNames[dol.typeCount], (135 - ch) / 2 + ch, cY, 2);
					}

				} else {
					gameState.sprites.draw(g, ch - 10, cY - 1, 68, 0);

					// 人气
					GameState.drawBadge(g, ch + 10 + 10, cY - 1);

					if (dol != null) {
						gameState.drawNumber(g, 29, String.valueOf(dol.timeLeft), ch + 10 + 10 + 23, cY + 1, 0, 2);
					}

				}

				// 住宿次数
				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawText("住宿 ", 145f, (float) cY);

				g.setColor(ColorUtil.rgb(30, 30, 30));
				g.drawTextAligned((dol != null) ? formatCountText("<0> 回", dol.score) : "", h[5] - 5, cY, 4);

				break;

			case 29:
				// 投资计划一览

				y = drawPanel(g, 218, 186, "投资计划一览", 8, 24, 21, 80, 4);
				ch = y[7] + 10;
				// Investment list built by load() in the order running (state 4), in progress (2),
				// then available (1), six rows visible.
				cY = innerOffset(y[4]);

				drawListScroll(g, y, bounds2.length, 6, 131072);

				g.setColor(ColorUtil.rgb(60, 100, 200));
				g.drawTextAligned("要实行哪种投资呢", 120f, cY, 2);

				cY = y[4] + 7 + 2;

				if (bounds2.length == 0) {
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawTextAligned("没有可实行的投资", 120f, cY, 2);
				}

				for (int i = scrollOffset; (i < (scrollOffset + 6)) && (i < bounds2.length); i++) {
					Crop plan = gameState.crops[bounds2[i]];

					if (cursor == i) // 选定?
					{
						g.setColor(ColorUtil.rgb(200, 200, 255));
						g.fillRect(ch - 1, cY - 1, y[5] - 10 - ch + 1, 14f);
					}

					EffectLayer.spawnEffect(g, 11, ch - 1, cY - 1, y[5] - 10 - ch + 1, 14, 0x20000 | i, GestureConfig.createWithMode(16));

					gameState.drawCategoryIcon(g, ch, cY - 3, plan.category);

					if (plan.ready) {
						gameState.sprites.draw(g, ch - 6, cY - 2, 45);
					}

					// 名称
					g.setColor(ColorUtil.rgb(30, 30, 30));
					g.drawStyledText(textStyle("10,,+1"), plan.name, ch + 20, cY);

					// Right column by state: progress percent with a bar for 2, price for 1 (red
					// when money is short), a grey finished text for 3 and a running text for 4.
					if (plan.state == 2) {
						// 进度
						g.drawString(TextStyle.parse("10,,+1"), plan.progress * 100 / plan.growSeconds + "%", y[5] - 10, cY, 4);

						int barW = y[5] - 10 - (ch + 20);

						g.setColor(ColorUtil.rgb(0, 0, 0));
						g.fillRect(ch + 20, cY + 13, barW, 3f);
						g.setColor(ColorUtil.rgb(16, 48, 16));
						g.fillRect(ch + 20 + 1, cY + 13 + 1, barW - 2, 1f);

						// Bar fill is (barW - 2) * progress / growSeconds, drawn only when at
						// least one pixel.
						int done = (barW - 2) * plan.progress / plan.growSeconds;

						if (done > 0) {
							g.setColor(ColorUtil.rgb(100, 255, 100));
							g.fillRect(ch + 20 + 1, cY + 13 + 1, done, 1f);
						}
					} else if (plan.state == 1) {
						// 资金不足时红色
						if (gameState.gameData.longs[0] >= plan.price) {
							g.setColor(ColorUtil.rgb(0, 0, 200));
						} else {
							g.setColor(ColorUtil.rgb(200, 0, 0));
						}

						g.drawString(TextStyle.parse("10,,+1"), formatMoney("元", (long) plan.price), y[5] - 10, cY, 4);
					} else if (plan.state == 3) {
						g.setColor(ColorUtil.rgb(128, 128, 128));
						g.drawString(textStyle("10,,+1"), "完了", y[5] - 10, cY, 4);
					} else if (plan.state == 4) {
						g.drawString(textStyle("10,,+1"), "实行中", y[5] - 10, cY, 4);
					}

					if (cursor == i) {
						gameState.sprites.animations[1].draw(g, ch - 10, cY + 1, gameState.sprites.images);
					}

					cY += 18;

					if (plan.ready) {
						buildingIds[plan.index]++;
					}
				}

				// 底部
				cY = footerY(y[6]);

				// The footer needs at least one plan because it reads bounds2[cursor].
				if (bounds2.length > 0) {
					if (gameState.crops[bounds2[cursor]].state == 3) {
						g.setColor(ColorUtil.rgb(60, 100, 200));
						g.drawTextAligned("投资计划已完成", 120f, cY, 2);
					} else {
						// 已完成的投资数
						int finished = 0;

						// Counts finished crops from index 1, so crops[0] never counts; load() for
						// mode 11 uses the same start.
						for (int i = 1; i < gameState.crops.length; i++) {
							if (gameState.crops[i].state == 3) {
								finished++;
							}
						}

						g.setColor(ColorUtil.rgb(30, 30, 30));
						g.drawTextEmphasized(formatCountText("<0>个 完成", finished), y[5], cY, 4);
					}
				}

				break;

			default:
				// Modes without a case here, such as 24 to 42, are drawn by drawPages.
				drawPages(g);
				break;
		}

	}

	public static MenuScreen createMessage(String text) {

		// Message box with one default button labelled 了解.
		return createTitledMessage(text, "");
	}

	public static MenuScreen createTitledMessage(String head, String text) {

		// Mode-1 box with head as the message and text as tab-separated button labels, an empty
		// text giving the single label 了解. update() copies the confirmed button index into choice,
		// which the opener reads through its parent field; cancel leaves choice at -1.
		MenuScreen me = new MenuScreen();

		// mode 1 has no case in drawDetail, so it falls to drawScreen.
		me.mode = 1;
		me.setInfo(head, text);

		return me;
	}

	public static MenuScreen createWithValue(int value) {

		// Invisible mode-10 pause that lasts value updates: update() returns early while
		// hoverCount counts down, and once it reaches 0 the mode-10 branch decrements animIndex
		// from 0 and closes. Example: 3 returns early twice and closes on the third update. draw()
		// paints nothing for mode 10.
		MenuScreen me = new MenuScreen(10);

		me.hoverCount = value;

		return me;
	}

    /**
     * Falling particles of the mode-34 ceremony, each {x, y, frame, phase}; null until phase 1
     * starts.
     */
    private Vector particles;
    /**
     * Updates spent in the current ceremony phase; draw() times every animation of mode 34 from
     * it.
     */
    private int phaseTimer;

    /**
     * Draws festival results 24, new guest 26, item use list 28, investment plan 30, upkeep detail
     * 31, guidebook 32 and 33, award ceremony 34, facility lists 36 and 37, guest lists 38 and 39,
     * scenery ranking 40 and the combination dictionary 42. Modes 16 and 25 and any other mode
     * reach drawDefault. Each list branch draws at most seven rows (five in mode 28) from
     * scrollOffset, tags each row with the cursor field, and prints a footer.
     */
    private void drawPages(ColorUtil g) {
        // Festival result: cursor 0 is the summary with rank and points counting up, cursor 1
        // lists up to three top voters. The scroll bar and the confirm button appear only in phase
        // 1 once no tip is pending, matching handleInput, which takes no input before then.
        if (mode == 24) {
            int[] frame = drawWindow(g, 218, 186,
                    formatText("<0>\u3000<1>\u6708\u53f7",
                    new StringBuilder(String.valueOf(festival.title)).append("\t").append(this.gameState.gameData.ints[1] + 1).toString()), 8, 8,
                    21, 0, 4);
            if (phase == 1 && !tipPending) {
                drawScrollBar(g, frame, 2, 1, 131072);
            }
            int left = frame[7] + 10;
            int top = frame[4] + 7 + 18;
            if (cursor == 0) {
                g.setColor(ColorUtil.rgb(255, 255, 255));
                g.drawCentered(this.gameState.gameData.strings[0], top - 5, ColorUtil.rgb(60, 200, 100));
                int y = top + 4;
                this.gameState.sprites.draw(g, (104 - left) / 2 + left, y + 96, 57, 0);
                // The animated pair plays after the count-up when lastScoreSum is above lastTime;
                // otherwise the still frames 0 and 3 show.
                if (phase != 0 && festival.lastTime < festival.lastScoreSum) {
                    this.gameState.sprites.draw(g, left + 30, y + 94, 87, animFrame / 2 % 2 + 1);
                    this.gameState.sprites.draw(g, left + 48, y + 94, 87, animFrame / 14 % 2 + 4);
                } else {
                    this.gameState.sprites.draw(g, left + 30, y + 94, 87, 0);
                    this.gameState.sprites.draw(g, left + 48, y + 94, 87, 3);
                }
                int rankY = y + 24;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u7efc\u5408\u6392\u540d", 114.0F, (float) rankY);
                if (phase == 1) {
                    String rankText = String.valueOf(festival.topScore);
                    // The icon moves 5 pixels left per extra digit so it stays beside the
                    // right-aligned rank.
                    int iconX = frame[5] - 10 - 14 - 4 - (rankText.length() - 1) * 5;
                    // The frame is animFrame * 2 held at the last frame, so the rank icon plays
                    // once and stays.
                    this.gameState.sprites.draw(g, iconX, rankY + 4, 85,
                            GameState.minInt(animFrame * 2, this.gameState.sprites.sprites[85].frameCount() - 1));
                    this.gameState.drawNumber(g, 24, rankText, frame[5] - 10 - 14, rankY, 0, 4);
                }
                g.setColor(ColorUtil.rgb(30, 30, 30));
                g.drawString("\u4f4d", frame[5] - 10, rankY, 4);
                int lastRankY = rankY + 16;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u4e0a\u6b21", 138.0F, (float) lastRankY);
                g.setColor(ColorUtil.rgb(64, 64, 64));
                g.drawString(festival.lastPhase == -1 ? "--" : new StringBuilder(String.valueOf(festival.lastPhase)).append("\u3003").toString(), frame[5] - 10,
                        lastRankY, 4);
                int pointsY = lastRankY + 20;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u83b7\u5f97\u70b9\u6570", 114.0F, (float) pointsY);
                g.setColor(ColorUtil.rgb(30, 30, 30));
                g.drawString("\u70b9", frame[5] - 10, pointsY, 4);
                // animIndex holds 100 times the counted score, so dividing by 100 shows whole
                // points while the count-up moves in finer steps.
                this.gameState.drawNumber(g, 31, String.valueOf(animIndex / 100), frame[5] - 10 - 13, pointsY + 1, 0, 4);
                int lastPointsY = pointsY + 16;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u4e0a\u6b21", 138.0F, (float) lastPointsY);
                g.setColor(ColorUtil.rgb(64, 64, 64));
                g.drawString(festival.lastTime == -1L ? "--" : new StringBuilder(String.valueOf(festival.lastTime)).append("\u3003").toString(), frame[5] - 10,
                        lastPointsY, 4);
                int footY = footerY(frame[6]);
                if (phase == 1 && !tipPending) {
                    g.setColor(ColorUtil.rgb(0, 0, 0));
                    int[] button = drawButton(g, "\u4e86\u89e3", 120, footY, 2, 10, true);
                    EffectLayer.spawnEffect(g, button[0], button[1], button[2], button[3]);
                }
            } else {
                int startY = frame[4] + 7 + 4 + 4;
                int rank = 0;
                int rowY = startY;
                // Up to three entries of topEntries, each Object[] {place text, int[] {guest type,
                // points}}, drawn 44 pixels apart.
                while (rank < festival.topEntries.size() && rank < 3) {
                    Object[] entry = (Object[]) festival.topEntries.elementAt(rank);
                    String place = (String) entry[0];
                    int[] vote = (int[]) entry[1];
                    ItemData voter = this.gameState.guestTypes[vote[0]];
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString(format("<0>\u4f4d", rank + 1), (float) left, (float) (rowY + 8 + 1));
                    // The voter is clipped to a 28-pixel band so tall characters do not overlap
                    // the next entry.
                    g.setClip(0.0F, rowY, 240.0F, 28.0F);
                    this.gameState.drawCharacter(g, left + 37, rowY + 16 + 12, 22, 0, voter);
                    g.clearClip();
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawRichText(fontStyle("10,,+1"), formatText("\u5728<co=3c64c8><0></co>", place), left + 56, rowY);
                    int voteY = rowY + 16;
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawRichText(fontStyle("10,,+1"),
                            formatText("<co=3c64c8><0></co>\u6295\u4e86<co=3c64c8><1>P</co>",
                            new StringBuilder(String.valueOf(voter.name)).append("\t").append(vote[1]).toString()), left + 56,
                            voteY);
                    rank++;
                    rowY = voteY + 28;
                }
                int footY = footerY(frame[6]);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u9ad8\u5206\u6295\u7968\u8005TOP3", 120.0F, footY, 2);
            }
        } else if (mode == 26) {
            if (GameState.isActive(this)) {
                int[] frame = drawPanel(g, 202, 154, border.name, 8, 8, 8, 80, 4);
                int animId = eventIds[page];
                // New guest arrival: the event image animates while active, with the arriving type
                // at x 140 beside the host at x 100.
                int y = frame[4] + 1;
                eventAnims[animId].parts[0].draw(g, 30.0F, y + 2, eventAnims[animId].flags, animFrame2);
                // animFrame2 is advanced inside the draw, so the playback speed follows the redraw
                // rate. The modulo keeps it within the current animation's frame count.
                animFrame2 = (animFrame2 + 1) % eventAnims[animId].parts[0].frameCount();
                int groundY = y + 80;
                this.gameState.drawCharacter(g, 140, groundY, 2, animTick % this.gameState.charaSprites.sprites[2].frameCount(), guestType);
                int motion;
                if (animTick % 32 < 16) {
                    motion = 21;
                } else {
                    motion = 13;
                }
                // The host alternates poses 21 and 13 every 16 ticks, as in the discovery windows.
                this.gameState.drawCharacter(g, 100, groundY, motion, animTick % this.gameState.charaSprites.sprites[motion].frameCount(), this.gameState.guestTypes[2]);
                this.gameState.drawEffect(g, 140, groundY - 30, 6, animTick);
                int textY = frame[6] - 34;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString(formatLocalized("<0>", guestType.name), 120.0F, textY, 2);
                g.drawString("\u6765\u4e86", 120.0F, textY + 16, 2);
                this.gameState.sprites.sprites[8].draw(g, frame[5] - 5, frame[6] + 4, this.gameState.sprites.flags);
                EffectLayer.spawnAtOrigin();
            }
        } else {
            if (mode == 28) {
                // Item use list: bounds2 holds unitDefs indices, items without stock are drawn
                // grey, and the footer shows how often the selected item was used on this facility
                // type from background.buildingFlags.
                int[] frame = drawWindow(g, 218, 186, "\u7269\u54c1\u4e00\u89c8", 8, 24, 21, 80, 4);
                int left = frame[7] + 10;
                int headY = headerY(frame[4]);
                drawScrollBar(g, frame, bounds2.length, 5, 131072);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString(background.title, (float) left, (float) headY);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u6240\u6709", frame[5] - 10, headY, 4);
                int listTop = frame[4] + 7;
                int index = scrollOffset;
                int rowY = listTop;
                // Shows at most 5 rows starting at scrollOffset, matching the 5 passed to
                // drawScrollBar.
                while (index < scrollOffset + 5 && index < bounds2.length) {
                    int itemIndex = bounds2[index];
                    UnitData item = this.gameState.unitDefs[itemIndex];
                    if (cursor == index) {
                        g.setColor(ColorUtil.rgb(200, 200, 255));
                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                    }
                    EffectLayer.spawnEffect(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index, GestureConfig.createWithMode(16));
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    // Items with no stock stay listed in grey; handleInput shows a message instead
                    // of using them.
                    if (this.gameState.goodsStock[item.index] <= 0) {
                        g.setColor(ColorUtil.rgb(128, 128, 128));
                    }
                    g.drawString(item.name, (float) (left + 20), (float) rowY);
                    g.drawString(formatCountText("<0>\u4e2a", this.gameState.goodsStock[item.index]), frame[5] - 10, rowY, 4);
                    this.gameState.drawCategoryIcon(g, left, rowY - 3, item.category);
                    if (cursor == index) {
                        this.gameState.sprites.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.flags);
                    }
                    index++;
                    rowY += 16;
                }
                int lineY = frame[6] - 21 - 16;
                g.setColor(ColorUtil.rgb(206, 187, 153));
                g.drawLine(frame[7] + 2, lineY, frame[5] - 3, lineY);
                int infoY = lineY + 4;
                UnitData selected;
                if (cursor < bounds2.length) {
                    selected = this.gameState.unitDefs[bounds2[cursor]];
                } else {
                    selected = null;
                }
                if (selected != null) {
                    TextBox.drawText(fontStyle("10,,+1"), g, selected.description, frame[7] + 10, infoY, frame[5] - frame[7] - 20, 32.0F,
                            ColorUtil.rgb(30, 30, 30), 4);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u4f7f\u7528\u6b21\u6570", frame[5] - 10 - 42, infoY + 16, 4);
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawString(formatCountText("<0> \u6b21", background.buildingFlags[selected.index]), frame[5] - 10, infoY + 16, 4);
                }
                int footY = footerY(frame[6]);
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u70b9\u51fb\u4f7f\u7528\u7269\u54c1", 120.0F, footY, 2);
                return;
            }
            if (mode == 30) {
                // One investment plan per page from bounds2, the available crops, with arrows only
                // when there is more than one.
                int scrollMode = bounds2.length > 1 ? 7 : 4;
                int[] frame = drawPanel(g, 218, 202, "\u6295\u8d44\u8ba1\u5212\u4e66 " + (page + 1) + "/" + bounds2.length, 8, 8, 21, 80,
                        scrollMode);
                Crop shown = this.gameState.crops[bounds2[page]];
                int left = frame[7] + 10;
                int y = frame[4] + 7 + 6;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u300e " + shown.name + " \u300f", 120.0F, y, 2);
                // A ready plan gets the badge and is counted so closing can clear the marker; mode
                // 29 shares buildingIds with this screen.
                if (shown.ready) {
                    this.gameState.sprites.draw(g, left - 5, y + 2 - 10, 45);
                    buildingIds[shown.index]++;
                }
                y += 22;
                g.setColor(ColorUtil.rgb(60, 100, 200));
                g.drawString("\u6982\u8981", (float) left, (float) y);
                int summaryY = y + 16;
                TextBox.drawText(g, shown.description, left, summaryY, frame[5] - 10 - left, 48.0F, ColorUtil.rgb(30, 30, 30));
                g.setColor(ColorUtil.rgb(30, 30, 30));
                g.drawString(this.gameState.guestTypes[shown.guestIndex].name, frame[5] - 50, summaryY + 48 + 2, 4);
                int guestX = frame[5] - 10 - 20;
                int guestY = summaryY + 48 + 12 + 2;
                if (this.gameState.guestTypes[shown.guestIndex].portrait != -1) {
                    this.gameState.drawCharacter(g, guestX, guestY, 1, 0, this.gameState.guestTypes[shown.guestIndex].portrait);
                } else {
                    this.gameState.drawCharacter(g, guestX, guestY, 28, 0, this.gameState.guestTypes[shown.guestIndex]);
                }
                int rowY = frame[6] - 32 - 4;
                if (shown.timing == 0) {
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u65f6\u95f4", (float) left, (float) rowY);
                    String durationText = "";
                    // weeks is growSeconds / 86400, and four weeks count as a month: 864000 gives
                    // 10, shown as 2 months and 2 weeks with the first template. Whole months and
                    // under-a-month use the shorter templates, and 0 leaves the text empty.
                    int weeks = shown.growSeconds / 86400;
                    if (weeks / 4 > 0 && weeks % 4 > 0) {
                        durationText = formatText("\u7ea6 <0>\u4e2a\u6708 \u548c <1>\u5468",
                                new StringBuilder(String.valueOf(weeks / 4)).append("\t").append(weeks % 4).toString());
                    } else if (weeks / 4 > 0 && weeks % 4 == 0) {
                        durationText = format("\u7ea6 <0>\u4e2a\u6708", weeks / 4);
                    } else if (weeks / 4 == 0 && weeks % 4 > 0) {
                        durationText = format("\u7ea6 <0>\u5468", weeks % 4);
                    }
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawString(durationText, frame[5] - 10, rowY, 4);
                } else if (shown.timing == 1) {
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u9884\u8ba1\u65f6\u95f4", (float) left, (float) rowY);
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    g.drawString(formatCountText("\u4ece\u7b2c\u4e8c\u5929 AM<0>\u70b9\u5f00\u59cb", 11), frame[5] - 10, rowY, 4);
                }
                rowY += 16;
                // The price row shows only for plans not running (state 2 or 4); running plans
                // show sprite 73 in its place.
                if (shown.state != 2 && shown.state != 4) {
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u8d39\u7528", (float) left, (float) rowY);
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    if (this.gameState.gameData.longs[0] < shown.price) {
                        g.setColor(ColorUtil.rgb(200, 0, 0));
                    }
                    g.drawString(formatMoney("\u5143", (long) shown.price), frame[5] - 10, rowY, 4);
                } else {
                    rowY++;
                    this.gameState.sprites.draw(g, 120.0F, rowY + 2, 73);
                }
                int footY = footerY(frame[6]);
                g.setColor(ColorUtil.rgb(0, 0, 0));
                // The button turns grey when money is short or the plan runs, the same cases in
                // which handleInput refuses or shows a message.
                if (this.gameState.gameData.longs[0] < shown.price || shown.state == 2 || shown.state == 4) {
                    g.setColor(ColorUtil.rgb(128, 128, 128));
                }
                int[] button = drawButton(g, "\u51b3\u5b9a\u6295\u8d44", 120, footY, 2, 10, true);
                EffectLayer.spawnEffect(g, button[0], button[1], button[2], button[3]);
            } else {
                if (mode == 31) {
                    // Upkeep detail: items rows {facility type, count, total fee}; the footer
                    // shows the total count in animIndex and the total fee in rank, both computed
                    // in load().
                    int[] frame = drawWindow(g, 218, 186, "\u7ef4\u62a4\u8d39\u660e\u7ec6", 8, 24, 21, 80, 4);
                    int left = frame[7] + 10;
                    int headY = headerY(frame[4]);
                    drawScrollBar(g, frame, items.size(), 7, -1);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                    g.drawString("\u5efa\u7b51", frame[5] - 80, headY, 4);
                    g.drawString("\u7ef4\u62a4\u8d39", frame[5] - 10, headY, 4);
                    int listTop = frame[4] + 7;
                    int row = 0;
                    int rowY = listTop;
                    // Always runs seven rows; rows past the list leave rowY unchanged and draw
                    // nothing.
                    while (row < 7) {
                        int index = scrollOffset + row;
                        int nextY;
                        if (index < items.size()) {
                            int[] cost = (int[]) items.elementAt(index);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(TextStyle.parse("10,,+1"), this.gameState.facilityTypes[cost[0]].title, left, rowY);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(fontStyle("10,,+1"), String.valueOf(cost[1]), frame[5] - 86, rowY, 4);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) cost[2]), frame[5] - 10, rowY, 4);
                            nextY = rowY + 16;
                        } else {
                            nextY = rowY;
                        }
                        row++;
                        rowY = nextY;
                    }
                    int footY = footerY(frame[6]);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u5408\u8ba1", (float) (frame[7] + 10), (float) footY);
                    g.setColor(ColorUtil.rgb(0, 0, 0));
                    g.drawString(String.valueOf(animIndex), frame[5] - 86, footY, 4);
                    g.drawString(formatMoney("\u5143", (long) rank), frame[5] - 10, footY, 4);
                    return;
                }
                if (mode != 32 && mode != 33) {
                    if (mode == 34) {
                        if (GameState.isActive(this)) {
                            // Award ceremony: phase 0 raises the podium and shows the first
                            // caption, and after confirm from phaseTimer 90, phase 1 flashes,
                            // drops particles and shows the second caption.
                            this.gameState.drawWindow(g, 200, 170, 0,
                                    new StringBuilder(String.valueOf(festival.title)).append(localizeText("\u8868\u5f70\u5927\u4f1a"))
                                    .toString());
                            this.gameState.drawInnerBox(g, 26, 54, 212, 199);
                            int animId = eventIds[0];
                            eventAnims[animId].draw(g, 29.0F, 58.0F, 0, phase == 1 && phaseTimer > 0 ? 1 : 0);
                            if (phase == 0) {
                                // rise starts 20 ticks in; the podium starts 63 pixels low and
                                // climbs one pixel per tick, so podiumY reaches 0 at phaseTimer
                                // 83.
                                int rise = GameState.maxInt(phaseTimer - 20, 0);
                                eventAnims[animId].draw(g, 120.0F, 117.0F, 3, GameState.clampRange(rise, 0, 3));
                                g.setClip(0.0F, 0.0F, 240.0F, 117.0F);
                                int podiumY = GameState.maxInt(60 - (rise - 3) * 1, 0);
                                eventAnims[animId].draw(g, 120.0F, podiumY + 117, 2, 0);
                                this.gameState.drawMagazineMark(g, festival, 120, podiumY + 109, phaseTimer);
                                g.clearClip();
                            } else {
                                eventAnims[animId].draw(g, 120.0F, 117.0F, 2, 0);
                                this.gameState.drawMagazineMark(g, festival, 120, 109, phaseTimer);
                            }
                            int baseFrame = 0;
                            int clapFrame;
                            if (phase == 1) {
                                baseFrame = 1;
                                // In phase 1 the clapping frame is 2 on ticks 1 to 8 of each 20
                                // and 1 otherwise; phase 0 stays on 0.
                                if (1 <= phaseTimer % 20 && phaseTimer % 20 < 9) {
                                    clapFrame = 2;
                                } else {
                                    clapFrame = baseFrame;
                                }
                            } else {
                                clapFrame = baseFrame;
                            }
                            eventAnims[animId].draw(g, 38.0F, 117.0F, 6, clapFrame + 8);
                            eventAnims[animId].draw(g, 53.0F, 117.0F, 6, clapFrame + 8);
                            int waveFrame;
                            if (phase == 1) {
                                // Waving alternates every two ticks between frames 1 and 2 in
                                // phase 1.
                                waveFrame = phaseTimer / 2 % 2 + 1;
                            } else {
                                waveFrame = 0;
                            }
                            eventAnims[animId].draw(g, 68.0F, 117.0F, 6, waveFrame + 5);
                            eventAnims[animId].draw(g, 163.0F, 118.0F, 6, waveFrame + 11);
                            int blinkFrame;
                            if (phase == 1) {
                                int blink;
                                // In phase 1 the blink frame is 2 on ticks 105 to 119 of each 120
                                // and 1 otherwise.
                                if (phaseTimer % 120 > 104) {
                                    blink = 1;
                                } else {
                                    blink = 0;
                                }
                                blink++;
                                blinkFrame = blink;
                            } else {
                                blinkFrame = 0;
                            }
                            eventAnims[animId].draw(g, 172.0F, 119.0F, 6, blinkFrame + 2);
                            if (phase == 0) {
                                eventAnims[animId].draw(g, 97.0F, 119.0F, 4, 0);
                                eventAnims[animId].draw(g, 142.0F, 119.0F, 6, 0);
                            } else {
                                eventAnims[animId].draw(g, 97.0F, 119.0F, 5, phaseTimer % eventAnims[animId].parts[5].frameCount());
                                eventAnims[animId].draw(g, 142.0F, 119.0F, 6, 1);
                            }
                            if (particles != null) {
                                g.setClip(29.0F, 58.0F, 180.0F, 81.0F);
                                for (int i = 0; i < particles.size(); i++) {
                                    int[] particle = (int[]) particles.elementAt(i);
                                    // Particles draw only inside the stage window, x 27 to 211 and
                                    // y 4 to 83 relative to its top at 58, so those still above
                                    // the screen are skipped.
                                    if (26 < particle[0] && particle[0] < 212 && 3 < particle[1] && particle[1] < 84) {
                                        eventAnims[animId].draw(g, particle[0], particle[1] + 58, 1, particle[2]);
                                    }
                                }
                                g.clearClip();
                            }
                            // flash over the stage for the first frames of the ceremony
                            if (phase == 1 && phaseTimer < 3) {
                                // The flash fades over the first three ticks, the grey darkening
                                // from 200 to 164 to 64, drawn in blend mode 1 and then set back
                                // to mode 0.
                                g.setBlend(1, 255, 255);
                                if (phaseTimer == 0) {
                                    g.setColor(ColorUtil.rgb(200, 200, 200));
                                }
                                if (phaseTimer == 1) {
                                    g.setColor(ColorUtil.rgb(164, 164, 164));
                                }
                                if (phaseTimer == 2) {
                                    g.setColor(ColorUtil.rgb(64, 64, 64));
                                }
                                g.fillRect(29.0F, 58.0F, 180.0F, 81.0F);
                                g.setBlend(0, 255, 0);
                            }
                            // Caption reveal of 3 pixels per tick up to 49, as in the discovery
                            // windows; items[page] is the first caption in phase 0 and the second
                            // once phase 1 has incremented page.
                            int revealHeight = phaseTimer * 3;
                            g.setClip(28.0F, 148.0F, 182.0F, revealHeight >= 49 ? 49 : revealHeight);
                            TextBox.drawText(g, (String) items.elementAt(page), 28.0F, 148.0F, 182.0F, 44.0F,
                                    ColorUtil.rgb(37, 35, 54), 4);
                            g.clearClip();
                            // The continue marker appears from tick 90 in phase 0 and 17 in phase
                            // 1, the same points at which handleInput accepts confirm.
                            if (phase == 0 && phaseTimer >= 90) {
                                this.gameState.sprites.sprites[8].draw(g, 203.0F, 203.0F, this.gameState.sprites.flags);
                            }
                            if (phase == 1 && phaseTimer >= 17) {
                                this.gameState.sprites.sprites[8].draw(g, 203.0F, 203.0F, this.gameState.sprites.flags);
                            }
                            EffectLayer.spawnAtOrigin();
                        }
                    } else {
                        if (mode == 31) {
                            int[] frame = drawWindow(g, 218, 186, "\u7ef4\u62a4\u8d39\u660e\u7ec6", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, items.size(), 7, -1);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                            g.drawString("\u5efa\u7b51\u6570", frame[5] - 80, headY, 4);
                            g.drawString("\u7ef4\u62a4\u8d39", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = scrollOffset + row;
                                int nextY;
                                if (index < items.size()) {
                                    int[] cost = (int[]) items.elementAt(index);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(TextStyle.parse("10,,+1"), this.gameState.facilityTypes[cost[0]].title, left, rowY);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), String.valueOf(cost[1]), frame[5] - 86, rowY, 4);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) cost[2]), frame[5] - 10, rowY, 4);
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u5408\u8ba1", (float) (frame[7] + 10), (float) footY);
                            g.setColor(ColorUtil.rgb(0, 0, 0));
                            g.drawString(String.valueOf(animIndex), frame[5] - 86, footY, 4);
                            g.drawString(formatMoney("\u5143", (long) rank), frame[5] - 10, footY, 4);
                            return;
                        }
                        if (mode == 36) {
                            // Facility type list: bounds2[0] is -1, the all row, followed by built
                            // types with flags 32768 and 131072 sorted by sortKey. Types 63 and 64
                            // include the objects and income of types 101 and 102, which load()
                            // leaves out of the list.
                            int[] frame = drawWindow(g, 218, 186, "\u8bbe\u65bd\u4e00\u89c8", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, bounds2.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                            g.drawString("\u5efa\u7b51", frame[5] - 90, headY, 4);
                            g.drawString("\u4e0a\u6708\u6536\u76ca", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = scrollOffset + row;
                                int nextY;
                                if (index < bounds2.length) {
                                    Stage type;
                                    if (bounds2[index] != -1) {
                                        type = this.gameState.facilityTypes[bounds2[index]];
                                    } else {
                                        type = null;
                                    }
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    EffectLayer.spawnEffect(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    String title = "\u5168\u90e8";
                                    if (type != null) {
                                        title = type.title;
                                    }
                                    if (type != null) {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                    } else {
                                        g.setColor(ColorUtil.rgb(60, 100, 200));
                                    }
                                    g.drawString(fontStyle("10,,+1"), title, left, rowY);
                                    int built = 0;
                                    int buildingCount;
                                    int income;
                                    if (type == null) {
                                        // the "all" row sums every listed type plus the two annex types
                                        int incomeSum = 0;
                                        for (int i = 0; i < bounds2.length; i++) {
                                            int typeId = bounds2[i];
                                            if (typeId != -1) {
                                                built += this.gameState.mapData.objectsByType[typeId].size();
                                                incomeSum += this.gameState.facilityTypes[typeId].income;
                                            }
                                        }
                                        // Besides the listed types the all row adds types 101 and
                                        // 102 once each, since they never appear in bounds2.
                                        buildingCount = built + (this.gameState.mapData.objectsByType[102].size() + this.gameState.mapData.objectsByType[101].size());
                                        income = this.gameState.facilityTypes[102].income + this.gameState.facilityTypes[101].income + incomeSum;
                                    } else {
                                        buildingCount = this.gameState.mapData.objectsByType[type.index].size();
                                        int typeIncome = type.income;
                                        if (type.index == 63) {
                                            buildingCount += this.gameState.mapData.objectsByType[101].size();
                                            typeIncome += this.gameState.facilityTypes[101].income;
                                        }
                                        if (type.index == 64) {
                                            buildingCount += this.gameState.mapData.objectsByType[102].size();
                                            income = typeIncome + this.gameState.facilityTypes[102].income;
                                        } else {
                                            income = typeIncome;
                                        }
                                    }
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), format("<0>\u4e2a", buildingCount), frame[5] - 90, rowY, 4);
                                    if (income < 0) {
                                        g.setColor(ColorUtil.rgb(200, 0, 0));
                                    } else {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                    }
                                    g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) income), frame[5] - 10, rowY, 4);
                                    if (cursor == index) {
                                        this.gameState.sprites.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u5408\u8ba1", (float) left, (float) footY);
                            // The footer total skips income -1 and adds types 101 and 102 together
                            // with 63 and 64, as their rows do.
                            int total = 0;
                            for (int i = 0; i < bounds2.length; i++) {
                                if (bounds2[i] != -1) {
                                    Stage type = this.gameState.facilityTypes[bounds2[i]];
                                    if (type.income != -1) {
                                        total += type.income;
                                    }
                                    if (type.index == 63 && this.gameState.facilityTypes[101].income != -1) {
                                        total += this.gameState.facilityTypes[101].income;
                                    }
                                    if (type.index == 64 && this.gameState.facilityTypes[102].income != -1) {
                                        total += this.gameState.facilityTypes[102].income;
                                    }
                                }
                            }
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            // The type count leaves out the all row; maxInt keeps it at 0 for an
                            // empty list.
                            g.drawString(formatCountText("<0>\u79cd\u7c7b", GameState.maxInt(bounds2.length - 1, 0)), left + 65, footY, 4);
                            if (total < 0) {
                                g.setColor(ColorUtil.rgb(200, 0, 0));
                            } else {
                                g.setColor(ColorUtil.rgb(30, 30, 30));
                            }
                            g.drawString(formatMoney("\u5143", (long) total), frame[5] - 10, footY, 4);
                            return;
                        }
                        if (mode == 37) {
                            // Instances of one facility type, or all when background is null,
                            // sorted by power. Page 0 shows popularity, scenery and fee, page 1
                            // yearly users and last month's income.
                            String title = background != null ? background.title : localizeText("\u5168\u90e8\u8bbe\u65bd");
                            int[] frame = drawWindow(g, 218, 186,
                                    new StringBuilder(String.valueOf(title)).append(localizeText("\u4e00\u89c8 ")).append(page + 1)
                                    .append("/").append(2).toString(), 8, 24, 21, 80, 7);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, items.size(), 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            if (page == 0) {
                                g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                                g.drawString("\u4eba\u6c14", frame[5] - 100 + 3, headY, 4);
                                g.drawString("\u666f\u8272", frame[5] - 65 + 2, headY, 4);
                                g.drawString("\u8d39\u7528", frame[5] - 10, headY, 4);
                            } else {
                                g.drawString("\u540d\u79f0", (float) (frame[7] + 10), (float) headY);
                                g.drawString("\u5e74\u5ea6\u4f7f\u7528", frame[5] - 90, headY, 4);
                                g.drawString("\u4e0a\u6708\u6536\u76ca", frame[5] - 10, headY, 4);
                            }
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = scrollOffset + row;
                                int nextY;
                                if (index < items.size()) {
                                    Tile2 item = (Tile2) items.elementAt(index);
                                    String name = item.label;
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    EffectLayer.spawnEffect(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(fontStyle("10,,+1"), name, left, rowY);
                                    if (page == 0) {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                        g.drawString(fontStyle("10,,+1"), String.valueOf(item.popularity()), frame[5] - 100, rowY, 4);
                                        if (item.power == 0) {
                                            g.drawString(fontStyle("10,,+1"), "--", frame[5] - 65, rowY, 4);
                                        } else {
                                            this.gameState.drawNumber(g, 74, String.valueOf(item.power), frame[5] - 65, rowY, 0, 4);
                                        }
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                        g.drawString(TextStyle.parse("10,,+1"), formatMoney("\u5143", (long) item.getTotalAttack()), frame[5] - 10, rowY, 4);
                                    } else {
                                        g.setColor(ColorUtil.rgb(30, 30, 30));
                                        g.drawString(fontStyle("10,,+1"), format("<0>\u4eba", item.yearlyUsers()), frame[5] - 90, rowY, 4);
                                        if (item.bonusA < 0) {
                                            g.setColor(ColorUtil.rgb(200, 0, 0));
                                        }
                                        g.drawString(fontStyle("10,,+1"), formatMoney("\u5143", (long) item.bonusA), frame[5] - 10, rowY, 4);
                                    }
                                    if (cursor == index && GameState.isActive(this)) {
                                        this.gameState.sprites.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            // With a type set the footer is a hint; for all facilities it shows
                            // the selected instance's type and map position.
                            if (background != null) {
                                g.drawString("\u70b9\u51fb\u79fb\u52a8\u5230\u8be5\u8bbe\u65bd", 120.0F, footY, 2);
                                return;
                            }
                            Tile2 selected = (Tile2) items.elementAt(cursor);
                            g.drawString(selected.resolveType().title, (float) left, (float) footY);
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(formatText("\u4f4f\u6240(<0>,<1>)",
                                    new StringBuilder(String.valueOf(selected.col)).append("\t").append(selected.row).toString()),
                                    frame[5] - 10, footY, 4);
                            return;
                        }
                        if (mode == 38) {
                            // Lodging guest types with their counts in buildingIds, sorted in
                            // load(); the footer totals the counts.
                            int[] frame = drawWindow(g, 218, 186, "\u4f4f\u5ba2\u4e00\u89c8", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, bounds2.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u540d\u79f0", (float) (frame[7] + 10 + 30), (float) headY);
                            this.gameState.sprites.draw(g, frame[5] - 50 - 24, headY - 1, 68);
                            g.drawString("\u4eba\u6570", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = scrollOffset + row;
                                int nextY;
                                if (index < bounds2.length) {
                                    ItemData type = this.gameState.guestTypes[bounds2[index]];
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    EffectLayer.spawnEffect(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    this.gameState.drawCharacterPose(g, left + 8, rowY + 12, 28, type, 0);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(type.name, (float) (left + 30), (float) rowY);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(formatCountText("<0>\u4eba", buildingIds[index]), frame[5] - 10, rowY, 4);
                                    this.gameState.drawNumber(g, 29, String.valueOf(type.level), frame[5] - 50, rowY, 0, 4);
                                    if (cursor == index) {
                                        this.gameState.sprites.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u5408\u8ba1", (float) left, (float) footY);
                            int total = 0;
                            for (int i = 0; i < bounds2.length; i++) {
                                total += buildingIds[i];
                            }
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(formatCountText("<0>\u79cd\u7c7b", bounds2.length), left + 65, footY, 4);
                            g.drawString(format("<0>\u4eba", total), frame[5] - 10, footY, 4);
                            return;
                        }
                        if (mode == 39) {
                            // Lodgers of one type; bounds2 holds indexes into gameState.units, and
                            // the columns show room, stay day and money.
                            int[] frame = drawPanel(g, 218, 186, formatLocalized("<0>\u4e00\u89c8", guestType.name), 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, bounds2.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u623f\u95f4", (float) (frame[7] + 10), (float) headY);
                            g.drawString("\u6ede\u7559", frame[5] - 75, headY, 4);
                            g.drawString("\u6240\u6301\u91d1", frame[5] - 10, headY, 4);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = scrollOffset + row;
                                int nextY;
                                if (index < bounds2.length) {
                                    Unit visitor = (Unit) this.gameState.units.elementAt(bounds2[index]);
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    EffectLayer.spawnEffect(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    if (visitor.room != null) {
                                        g.drawString(visitor.room.label, (float) left, (float) rowY);
                                    }
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(formatCountText("\u7b2c<0>\u5929", visitor.stayDays), frame[5] - 75, rowY, 4);
                                    g.drawString(formatMoney("\u5143", (long) visitor.money), frame[5] - 10, rowY, 4);
                                    if (cursor == index) {
                                        this.gameState.sprites.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u70b9\u51fb\u8ffd\u8e2a\u8be5\u4eba", 120.0F, footY, 2);
                            return;
                        }
                        if (mode == 40) {
                            // Top ten objects by power; bounds2 holds indexes into
                            // mapData.objects. Renamed objects (flagged) show only their label,
                            // the others put their type title in front.
                            int[] frame = drawWindow(g, 218, 186, "\u666f\u8272\u6392\u884c\u699c", 8, 24, 21, 80, 4);
                            int left = frame[7] + 10;
                            int headY = headerY(frame[4]);
                            drawScrollBar(g, frame, bounds2.length, 7, 131072);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u8bbe\u65bd\u666f\u8272TOP10", 120.0F, headY, 2);
                            int listTop = frame[4] + 7;
                            int row = 0;
                            int rowY = listTop;
                            while (row < 7) {
                                int index = scrollOffset + row;
                                int nextY;
                                if (index < bounds2.length) {
                                    Tile2 item = (Tile2) this.gameState.mapData.objects.elementAt(bounds2[index]);
                                    String name = item.label;
                                    String label = !item.flagged
                                            ? new StringBuilder(String.valueOf(item.resolveType().title)).append(" ").append(name)
                                            .toString() : name;
                                    if (cursor == index) {
                                        g.setColor(ColorUtil.rgb(200, 200, 255));
                                        g.fillRect(left - 1, rowY - 1, frame[5] - 10 - left + 1, 14.0F);
                                    }
                                    EffectLayer.spawnEffect(g, 11, left - 1, rowY - 1, frame[5] - 10 - left + 1, 14, 0x20000 | index);
                                    g.setColor(ColorUtil.rgb(60, 100, 200));
                                    g.drawString(format("<0>\u4f4d", index + 1), (float) left, (float) rowY);
                                    g.setColor(ColorUtil.rgb(30, 30, 30));
                                    g.drawString(label, (float) (left + 24), (float) rowY);
                                    if (item.power == 0) {
                                        g.drawString("--", frame[5] - 10, rowY, 4);
                                    } else {
                                        this.gameState.drawNumber(g, 74, String.valueOf(item.power), frame[5] - 10, rowY, 0, 4);
                                    }
                                    if (cursor == index) {
                                        this.gameState.sprites.sprites[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.flags);
                                    }
                                    nextY = rowY + 16;
                                } else {
                                    nextY = rowY;
                                }
                                row++;
                                rowY = nextY;
                            }
                            int footY = footerY(frame[6]);
                            g.setColor(ColorUtil.rgb(60, 100, 200));
                            g.drawString("\u70b9\u51fb\u79fb\u52a8\u5230\u8be5\u8bbe\u65bd", 120.0F, footY, 2);
                            return;
                        }
                        if (mode == 42) {
                            // One discovered combination per page, with arrows only when there are
                            // several.
                            int scrollMode = bounds2.length > 1 ? 7 : 4;
                            int[] frame = drawWindow(g, 218, 154,
                                    new StringBuilder(String.valueOf(localizeText("\u76f8\u6027\u8f9e\u5178 "))).append(" ")
                                    .append(page + 1).append("/").append(bounds2.length).toString(), 8, 24, 21, 80, scrollMode);
                            int headY = headerY(frame[4]);
                            RoomData combo = this.gameState.companyList[bounds2[page]];
                            String title = combo.getName();
                            // The title joins the combination name and each cost type's title with
                            // a localized 和.
                            for (int i = 0; i < combo.costIds.length; i++) {
                                title = new StringBuilder(String.valueOf(title)).append(localizeText(" \u548c "))
                                        .append(this.gameState.facilityTypes[combo.costIds[i]].title).toString();
                            }
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawString(title, 120.0F, headY, 2);
                            if (combo.locked) {
                                this.gameState.sprites.draw(g, frame[7] + 10, frame[4] + 5, 45);
                            }
                            int cellTop = frame[4] + 7;
                            int cellCount = combo.costIds.length + 1;
                            for (int cell = 0; cell < cellCount; cell++) {
                                int[] bounds = this.gameState.layoutColumn(frame[7] + 10, frame[5] - 10, 10, cell, cellCount);
                                // Cell 0 shows the reward type animIndex points to, or the 或 text
                                // while animIndex is -1, which handleInput sets for the last 10 of
                                // every 30 frames; cells 1 and on show each cost type.
                                int typeId = -1;
                                if (animIndex != -1) {
                                    typeId = combo.rewardIds[animIndex];
                                }
                                if (cell > 0) {
                                    typeId = combo.costIds[cell - 1];
                                }
                                g.setClip(bounds[0], cellTop, bounds[1] - bounds[0], 60.0F);
                                if (typeId == -1) {
                                    g.setColor(ColorUtil.rgb(60, 100, 200));
                                    int cellLeft = bounds[0];
                                    g.drawString("\u6216", (bounds[1] - bounds[0]) / 2 + cellLeft, cellTop + 60 - 29, 2);
                                } else {
                                    GameState state = this.gameState;
                                    Stage type = this.gameState.facilityTypes[typeId];
                                    int cellLeft = bounds[0];
                                    state.drawBuilding(g, type, (bounds[1] - bounds[0]) / 2 + cellLeft - 30, cellTop + 60 - 29);
                                }
                                g.clearClip();
                            }
                            int bonusY = frame[6] - 20;
                            String bonus = "<co=3c64c8>" + combo.getDescription() + "</co> " + combo.label;
                            g.setColor(ColorUtil.rgb(30, 30, 30));
                            g.drawRichText(bonus, 120.0F, bonusY, 2);
                            int footY = footerY(frame[6]);
                            // buildable ends as 1 only if at least one reward type and every cost
                            // type have status 1; the second loop stops at the first cost that
                            // fails.
                            int buildable = 0;
                            for (int i = 0; i < combo.rewardIds.length; i++) {
                                if (this.gameState.facilityTypes[combo.rewardIds[i]].status == 1) {
                                    buildable = 1;
                                }
                            }
                            for (int i = 0; i < combo.costIds.length && buildable != 0; i++) {
                                if (this.gameState.facilityTypes[combo.costIds[i]].status == 1) {
                                    buildable = 1;
                                } else {
                                    buildable = 0;
                                }
                            }
                            if (buildable == 0) {
                                g.setColor(ColorUtil.rgb(200, 0, 0));
                                g.drawString("\u8fd8\u4e0d\u80fd\u5efa\u9020", 120.0F, footY, 2);
                            } else {
                                // When buildable, the footer reports how many of this combination
                                // exist in the inn from typeCounts.
                                int existing = this.gameState.mapData.typeCounts[bounds2[page]];
                                g.setColor(ColorUtil.rgb(60, 100, 200));
                                if (existing <= 0) {
                                    g.drawString("\u65c5\u9986\u5185\u4e0d\u5b58\u5728", 120.0F, footY, 2);
                                } else {
                                    g.drawString(format("\u65c5\u9986\u5185\u6709 <0>\u4e2a\u5b58\u5728", existing), 120.0F, footY, 2);
                                }
                            }
                            // Counts the shown combination; closing the dictionary clears locked
                            // on every counted one.
                            buildingIds[combo.index]++;
                            return;
                        }
                        drawDefault(g);
                    }
                } else {
                    // Guidebook pages for the scoreboards in phase 1; handleInput builds bounds2
                    // on the first update. Mode 33 adds an apply button, while mode 32 shows a
                    // note when the board's week has started.
                    int scrollMode = bounds2.length > 1 ? 7 : 4;
                    int[] frame = drawPanel(g, 218, 176, "\u65c5\u6e38\u6307\u5357 " + (page + 1) + "/" + bounds2.length, 8, 24, 21, 80,
                            scrollMode);
                    Scoreboard shown = this.gameState.scoreboards[bounds2[page]];
                    int left = frame[7] + 10;
                    int headY = headerY(frame[4]);
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString(shown.title, 120.0F, headY, 2);
                    int y = frame[4] + 7 + 10;
                    this.gameState.covers.draw(g, left + 5, y - 2, 0, shown.cover);
                    if (shown.finished) {
                        this.gameState.drawMagazineMark(g, shown, left + 5 + 10, y - 2 + 46, animTick);
                    }
                    if (shown.active) {
                        this.gameState.sprites.draw(g, left + 5, y - 2, 45);
                    }
                    g.setColor(ColorUtil.rgb(60, 100, 200));
                    g.drawString("\u53d1\u884c", 110.0F, (float) y);
                    g.drawString("\u520a\u767b", 110.0F, (float) (y + 17));
                    g.drawString("\u6392\u540d", 110.0F, (float) (y + 34));
                    g.setColor(ColorUtil.rgb(30, 30, 30));
                    // When Localizer.isJapanese() is false the circulation is shown multiplied by
                    // 10 with the same unit text.
                    if (isJapanese()) {
                        g.drawString(format("<0>\u4e07\u90e8", shown.circulation), frame[5] - 15, y, 4);
                    } else {
                        g.drawString(format("<0>\u4e07\u90e8", shown.circulation * 10), frame[5] - 15, y, 4);
                    }
                    g.drawString(format("<0>\u5e97\u94fa", shown.stores), frame[5] - 15, y + 17, 4);
                    String rankText = formatCountText("<0> \u4f4d ", shown.topScore);
                    // A topScore of -1 shows the unlisted text in grey.
                    if (shown.topScore == -1) {
                        rankText = "\u672a\u520a\u767b";
                        g.setColor(ColorUtil.rgb(128, 128, 128));
                    }
                    g.drawString(rankText, frame[5] - 15, y + 34, 4);
                    TextBox.drawText(fontStyle("10,,+1"), g, shown.description, frame[7] + 10, y + 50, frame[5] - 10 - (frame[7] + 10),
                            48.0F, ColorUtil.rgb(30, 30, 30), 6);
                    int footY = footerY(frame[6]);
                    if (mode == 33) {
                        g.setColor(ColorUtil.rgb(0, 0, 0));
                        int[] button = drawButton(g, "\u7533\u8bf7", 120, footY, 2, 10, true);
                        EffectLayer.spawnEffect(g, button[0], button[1], button[2], button[3]);
                    } else {
                        g.setColor(ColorUtil.rgb(60, 100, 200));
                        if (shown.weekStarted) {
                            g.drawString("\u76ee\u524d\u7533\u8bf7\u4e2d", 120.0F, footY, 2);
                        }
                    }
                    // Counts the page; closing clears active on the scoreboard of every counted
                    // page.
                    buildingIds[page]++;
                }
            }
        }
    }

    public static MenuScreen createMessage(String text, String args) {
        String message;
        // Conversation window whose lines come straight from text split on tabs after substituting
        // args. rowCount -1 makes update() close after the last line instead of chaining another
        // entry, and kind 0 shows guest type 0 as speaker.
        if (args != null) {
            message = StringUtils.replaceTokens(text, args);
        } else {
            message = text;
        }
        MenuScreen screen = new MenuScreen();
        screen.key = args;
        screen.mode = 0;
        screen.originX = 0;
        screen.originY = 0;
        screen.cursor = 0;
        screen.kind = 0;
        screen.rowCount = -1;
        screen.lines = StringUtils.split(message, "\t", true);
        screen.income = 0;
        screen.panel = new TextBox((byte) 0);
        screen.panel.setSize(172.0F, 60.0F);
        screen.panel.alignCenter();
        screen.panel.setColor(ColorUtil.rgb(37, 35, 54));
        screen.panel.setPadding(4);
        screen.panel.setText(message);
        return screen;
    }

    /**
     * Appends {id, 1} to choices by copying into an array one longer; a null list starts empty.
     * The id must index labels.
     */
    private void addEntry(int id) {
        if (choices == null) {
            choices = new int[0][];
        }
        int[][] grown = new int[choices.length + 1][];
        if (choices.length > 0) {
            System.arraycopy(choices, 0, grown, 0, choices.length);
        }
        grown[grown.length - 1] = new int[]{id, 1};
        choices = grown;
    }

    /**
     * Wraps the cursor through count rows and then scrolls so it stays inside a window of visible
     * rows; a count of 0 changes nothing. Example: count 5 with the cursor on 0 stepping back
     * gives (0 - 1 + 5) % 5 = 4.
     */
    private void moveCursor(int count, int visible) {
        if (count > 0) {
            if (input.isPressed(131072)) {
                cursor = (cursor - 1 + count) % count;
            } else if (input.isPressed(524288)) {
                cursor = (cursor + 1) % count;
            }
            scrollToRow(count, visible);
        }
    }

   /**
    * Map tile of the facility being inspected in modes 16, 25 and 28; null when the info comes
    * from the build list without a placed instance.
    */
   public Tile cell;

   /**
    * Yes/no box whose cursor starts on the second label, so a quick confirm answers no.
    */
   private static MenuScreen createSelected(String title, String options) {
      MenuScreen menu = createTitledMessage(title, options);
      menu.cursor = 1;
      return menu;
   }

   private void drawDefault(ColorUtil canvas) {
      // Mode 16 facility info and mode 25 item result; any other mode that reaches here draws
      // nothing.
      if (this.mode == 16) {
         this.drawBuildingDetail(canvas);
      } else if (this.mode == 25) {
         this.drawFacilityDetail(canvas);
         EffectLayer.spawnAtOrigin();
      }
   }

   // Draws the selected page of the facility information panel.
   private void drawBuildingDetail(ColorUtil canvas) {
      // costs[page] picks the tab: 0 overview, 1 spa effects (width-2 types only), 2 affinity and
      // combinations, 3 guest history (placed instance only), 4 item use. bossHp is the monthly
      // upkeep, and inEvent (flag 32768) decides whether paging and the value table exist.
      int companyCount = this.background.bossHp;
      boolean inEvent = this.background.hasFlag(32768);
      Tile2 tile;
      if (this.cell != null) {
         tile = this.cell.getObject();
      } else {
         tile = null;
      }

      String captionText = Localizer.localizeText("设施信息");
      int mode;
      if (inEvent) {
         // Only flag 32768 gives the caption its page number and the panel the arrow value 7;
         // update() pages under the same flag.
         captionText = captionText + " " + (this.page + 1) + "/" + this.costs.length;
         mode = 7;
      } else {
         mode = 4;
      }

      int[] layout = drawPanel(canvas, 218, 186, captionText, 8, 24, 21, 80, mode);
      int col1 = layout[7] + 10;
      int labelY = layout[4] - 16;
      int choice = this.costs[this.page];
      if (choice == 0) {
         String stageName = this.background.title;
         String displayName = this.cell != null ? this.cell.getName() : stageName;
         canvas.setColor(ColorUtil.rgb(0, 0, 0));
         canvas.drawString(displayName, 120.0F, labelY, 2);
         int labelX = col1 + 70;
         int iconY = layout[4] + 7 + 5;
         int totalY;
         // The upkeep line shows only for a nonzero upkeep, and totalY then moves 16 down.
         if (companyCount > 0) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "维护/月", labelX, iconY);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)companyCount), layout[5] - 10, iconY, 4);
            totalY = iconY + 16;
         } else {
            totalY = iconY;
         }

         if (inEvent) {
            // Value table of base and extra popularity and fee; extra adds the placed tile's
            // bonuses when there is one, and the total row adds base and extra.
            int tableY = totalY + 8;
            int numberX = labelX + 34;
            int tableWidth = layout[5] - 10 - (labelX - 2) + 5;
            canvas.setColor(ColorUtil.rgb(206, 187, 153));
            canvas.drawRect(labelX - 5, tableY + 12 + 1, tableWidth - 1 + 2, 16.0F);
            canvas.drawRect(labelX - 5, tableY + 12 + 1 + 16, tableWidth - 1 + 2, 16.0F);
            canvas.drawRect(labelX + 32, tableY - 3, 31.0F, 48.0F);
            canvas.drawRect(labelX + 32 + 31, tableY - 3, tableWidth - 67, 48.0F);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "人气", numberX + 14, tableY, 2);
            canvas.drawString(TextStyle.parse("10,,+1"), "费用", numberX + 28 + (layout[5] - 10 - (numberX + 28)) / 2 + 2, tableY, 2);
            int baseY = tableY + 16;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "基本", labelX, baseY);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), String.valueOf(this.background.upgradeLimit), numberX + 28 - 2, baseY, 4);
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)this.background.towerLimit), layout[5] - 10, baseY, 4);
            int extraY = baseY + 16;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "额外", labelX, extraY);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            // Extra popularity is missCount plus the tile's baseDefense and computeLimitA(); the
            // extra fee uses hitCount plus baseAttack and computeLimitB().
            canvas.drawString(TextStyle.parse("10,,+1"), String.valueOf(this.background.missCount + (tile != null ? tile.baseDefense + tile.computeLimitA() : 0)), numberX + 28 - 2, extraY, 4);
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)(this.background.hitCount + (tile != null ? tile.baseAttack + tile.computeLimitB() : 0))), layout[5] - 10, extraY, 4);
            int sumY = extraY + 20;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "合计", labelX, sumY);
            int totalPopularity = this.background.upgradeLimit + this.background.missCount;
            int totalCost = this.background.towerLimit + this.background.hitCount;
            if (this.cell != null) {
               totalPopularity += tile.baseDefense + tile.computeLimitA();
               totalCost += tile.baseAttack + tile.computeLimitB();
            }

            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(TextStyle.parse("10,,+1"), String.valueOf(totalPopularity), numberX + 28 - 2, sumY, 4);
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)totalCost), layout[5] - 10, sumY, 4);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "景色", layout[7] + 10, sumY);
            // Scenery shows the type's getUpgradeCost(), replaced by the tile's power when a tile
            // exists; 0 shows --.
            int scenery = this.background.getUpgradeCost();
            if (tile != null) {
               scenery = tile.power;
            }

            if (scenery == 0) {
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(TextStyle.parse("10,,+1"), "--", labelX - 13, sumY, 4);
            } else {
               this.gameState.drawNumber(canvas, 74, String.valueOf(scenery), labelX - 13, sumY, 0, 4);
            }

            totalY = sumY + 16;
         }

         int iconX = col1 + 2;
         // When nothing was drawn beside the picture (no upkeep and no table) it is centered
         // across the panel, and the clip loses 18 pixels when the scenery line is drawn below it.
         if (iconY == totalY) {
            iconX = layout[7] + (layout[5] - layout[7]) / 2 - 30;
            int clipShrink = 0;
            if (this.background.getUpgradeCost() > 0 && !inEvent) {
               clipShrink = 18;
            }

            canvas.setClip(0.0F, iconY - 5 - 2, 240.0F, 81 - clipShrink);
            iconY -= clipShrink;
         } else {
            canvas.setClip(col1 - 2, iconY - 5 - 2, 64.0F, 81.0F);
         }

         int facilityY = iconY - 5 + 12;
         int maxWidth = this.background.getMaxWidth() - 1;
         int maxHeight = this.background.getMaxHeight() - 1;
         int defaultStyle = GameState.maxInt(this.background.spawnRate, 0);
         int facilityStyle = this.cell != null ? this.cell.variant() : defaultStyle;
         // Centers a footprint of getMaxWidth by getMaxHeight tiles: x shifts by (width - height)
         // * 15. Example: 3 by 1 tiles gives width 2 and height 0, a shift of 30 pixels right.
         this.gameState.drawFacility(canvas, this.background, iconX - (-maxWidth + maxHeight) * 30 / 2, facilityY + 35, true, facilityStyle);
         canvas.resetClip();
         if (this.background.getUpgradeCost() > 0 && !inEvent) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "景色", 115.0F, layout[6] - 54, 4);
            this.gameState.drawNumber(canvas, 74, ":" + this.background.getUpgradeCost(), 125, layout[6] - 54);
         }

         int musicY = layout[6] - 5 - 28 - 2;
         if (inEvent) {
            musicY += 16;
         }

         TextBox.draw(canvas, this.background.music, layout[7] + 8, musicY, layout[5] - layout[7] - 16, 28.0F, ColorUtil.rgb(30, 30, 30));
         int hintY = layout[6] + 4;
         if (this.cell != null) {
            String useEffectText;
            // Only placed event facilities offer the use-item button; its touch effect uses the
            // rectangle drawButton returns, and update() opens mode 28 on confirm.
            if (inEvent) {
               useEffectText = "点击使用物品";
            } else {
               useEffectText = null;
            }

            if (useEffectText != null) {
               canvas.setColor(ColorUtil.rgb(0, 0, 0));
               int[] rect = this.layoutText(canvas, useEffectText, 120, hintY, 2, 1, true);
               EffectLayer.spawnEffect(canvas, 2, rect[0], rect[1], rect[2], rect[3], 0, GestureConfig.createWithMode(2));
            }
         }
      } else if (choice == 1) {
         canvas.setColor(ColorUtil.rgb(30, 30, 30));
         canvas.drawString("温泉功效表", 120.0F, labelY, 2);
         int rowY = layout[4] + 7;

         // Seven skill rows; each buildingIds entry indexes characterTypes or is -1 when there are
         // fewer types. Known skills (handled 1) show their name and three pips: frame 1 for base
         // levels up to extraData, 6 for extra levels from the tile, 0 for the rest.
         for(int row = 0; row < this.buildingIds.length; ++row) {
            int extraHeight = row == this.buildingIds.length - 1 ? -1 : 0;
            int boxWidth = layout[5] - layout[7] - 20;
            int dividerWidth = boxWidth / 2 + 40;
            if (this.cursor == row) {
               canvas.setColor(ColorUtil.rgb(200, 200, 255));
               canvas.fillRect(layout[7] + 10 + 1, rowY + 1, boxWidth - 1 - 1, extraHeight + 16 - 1);
            }

            EffectLayer.spawnEffect(canvas, 10, layout[7] + 10 + 1, rowY + 1, boxWidth - 1 - 1, extraHeight + 16 - 1, 0x20000 | row, GestureConfig.createWithMode(16));
            canvas.setColor(ColorUtil.rgb(206, 187, 153));
            canvas.drawRect(layout[7] + 10, rowY, boxWidth - 1, extraHeight + 16);
            canvas.drawRect(layout[7] + 10, rowY, dividerWidth, extraHeight + 16);
            int key = this.buildingIds[row];
            if (key != -1 && this.gameState.characterTypes[key].handled == 1) {
               canvas.setColor(ColorUtil.rgb(96, 64, 32));
               canvas.drawString(this.gameState.characterTypes[key].text, layout[7] + 10 + dividerWidth / 2 + 1, rowY + 3, 2);
               int levelX = layout[7] + 10 + dividerWidth + 5;

               for(int level = 0; level < 3; ++level) {
                  int bonusFrame = 0;
                  if (tile != null && level < tile.levels[key]) {
                     bonusFrame = 6;
                  }

                  int frame = level < this.background.extraData[key] ? 1 : bonusFrame;
                  this.gameState.sprites.draw(canvas, levelX, rowY + 3, 76, frame);
                  levelX += 14;
               }
            }

            if (this.cursor == row) {
               this.gameState.sprites.sprites[1].draw(canvas, col1 - 10, rowY + 6, this.gameState.sprites.timer);
            }

            rowY += 16;
         }

         int footerY = layout[6] + 4;
         // The footer shows the selected skill's tooltip if handled is not 0, otherwise the base
         // and bonus legend.
         if (this.buildingIds[this.cursor] != -1 && this.gameState.characterTypes[this.buildingIds[this.cursor]].handled != 0) {
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawMultilineString(this.gameState.characterTypes[this.buildingIds[this.cursor]].tooltip, 120.0F, footerY, 2);
         } else {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            this.gameState.sprites.draw(canvas, col1, footerY + 1, 76, 1);
            canvas.drawString("基本功效", (float)(col1 + 20), (float)footerY);
            this.gameState.sprites.draw(canvas, 140.0F, footerY + 1, 76, 6);
            canvas.drawString("奖励", 160.0F, (float)footerY);
         }
      } else if (choice == 2) {
         // scrollOffset steps through entries in update() with wrap; 0 is the affinity table and
         // later values show combination pages.
         drawScrollBar(canvas, layout, this.entries.size(), 1, -1);
         if (this.scrollOffset == 0) {
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString("根据相性指数人气和费用提升", 120.0F, labelY, 2);
            int tableTop = layout[4] + 7 + 18;

            // Zone.defaultTiles rows pair shop item indices, column 0 for men and 1 for women.
            // Stars are slotCounts / 5 plus the tile's statBonus / 5, capped at 10, two halves per
            // 14-pixel cell: even stars draw the empty cell, and each star draws half frame 2 or 3
            // for base and 4 or 5 for bonus. Example: slotCounts 17 and bonus 10 give three base
            // and two bonus halves.
            for(int row = 0; row < Zone.defaultTiles.length; ++row) {
               Zone family = this.gameState.shopItems[Zone.defaultTiles[row][0]];
               int rowY = tableTop + 4 + row * 20;
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(family.zoneName, (float)col1, (float)rowY);

               for(int i = 0; i < Zone.defaultTiles[row].length; ++i) {
                  Zone idx = this.gameState.shopItems[Zone.defaultTiles[row][i]];
                  int[] range = this.gameState.layoutColumn(col1 + 29, layout[5] - 10, 10, i, 2);
                  int stripWidth = range[1] - range[0];
                  // The first and last rows paint the column background; the first also labels the
                  // columns, spanning the middle rows.
                  if (row == 0) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(range[0], rowY - 2, stripWidth, (Zone.defaultTiles.length - 2) * 20 + 15);
                     String genderText;
                     if (i == 0) {
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        genderText = "男性";
                     } else {
                        canvas.setColor(ColorUtil.rgb(255, 0, 0));
                        genderText = "女性";
                     }

                     canvas.drawString(genderText, stripWidth / 2 + range[0], rowY - 18, 2);
                  } else if (row == Zone.defaultTiles.length - 1) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(range[0], rowY - 2, stripWidth, 15.0F);
                  }

                  int value = this.background.slotCounts[idx.index] / 5;
                  int extra = 0;
                  if (tile != null) {
                     extra = tile.statBonus[idx.index] / 5;
                  }

                  int starY = rowY - 1;
                  int totalStars = GameState.minInt(extra + value, 10);

                  for(int star = 0; star < totalStars; ++star) {
                     int starX = range[0] + star / 2 * 14;
                     if (star % 2 == 0) {
                        this.gameState.sprites.draw(canvas, starX, starY + 1, 76, 0);
                     }

                     int starFrame = star >= value ? 4 : 2;
                     this.gameState.sprites.draw(canvas, starX, starY + 1, 76, star % 2 + starFrame);
                  }
               }
            }

            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            this.gameState.sprites.draw(canvas, col1, footerY + 1, 76, 1);
            canvas.drawString("基本相性", (float)(col1 + 20), (float)footerY);
            this.gameState.sprites.draw(canvas, 140.0F, footerY + 1, 76, 6);
            canvas.drawString("奖励", 160.0F, (float)footerY);
         } else {
            int[] companies = (int[])this.entries.elementAt(this.scrollOffset);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(this.background.title + Localizer.localizeText(" 和"), (float)col1, (float)labelY);
            int rowY = layout[4] + 7;
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            if (companies.length == 0) {
               canvas.drawString("周围没有产生影响的设施", (float)col1, (float)rowY);
            }

            for(int c = 0; c < companies.length; ++c) {
               RoomData company = this.gameState.companyList[companies[c]];
               // A combination of n cost lines centers its label: n of 2 gives rowY + 6, n of 3
               // gives rowY + 14.
               int labelRowY = company.costIds.length > 1 ? (GameState.maxInt(company.costIds.length - 2, 0) * 16 + 12) / 2 + rowY : rowY;
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(TextStyle.parse("10,+2,+1"), company.label, layout[5] - 10, labelRowY, 4);
               canvas.setColor(ColorUtil.rgb(60, 100, 200));

               for(int i = 0; i < company.costIds.length; ++i) {
                  int key = company.costIds[i];
                  // If this facility is a cost but not a reward of the combination, its line shows
                  // the first reward type instead.
                  if (GameState.indexOf(company.rewardIds, this.background.index) == -1 && key == this.background.index) {
                     key = company.rewardIds[0];
                  }

                  canvas.drawString(TextStyle.parse("10,-2,+1"), this.gameState.facilityTypes[key].title + (i < company.costIds.length - 1 ? Localizer.localizeText(" 和") : ""), col1, rowY);
                  rowY += 16;
               }

               canvas.setColor(ColorUtil.rgb(206, 187, 153));
               canvas.drawLine(layout[7] + 2, rowY - 3, layout[5] - 3, rowY - 3);
            }

            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            this.gameState.sprites.draw(canvas, col1, footerY + 1, 76, 6);
            canvas.drawString("正在产生作用的设施效果", (float)(col1 + 20), (float)footerY);
         }
      } else {
         if (choice == 3) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("使用客人记录", (float)col1, (float)labelY);
            canvas.drawString(TextStyle.parse("-1,+20"), "满足", layout[5] - 80, labelY, 4);
            canvas.drawString("费用", layout[5] - 10, labelY, 4);
            drawScrollBar(canvas, layout, this.items.size(), 6, -1);
            int rowY = layout[4] + 7;

            for(int i = this.scrollOffset; i < this.scrollOffset + 6 && i < this.items.size(); ++i) {
               int[] item = (int[])this.items.elementAt(i);
               // A one-element entry is a month header, and the month is shown as item[0] + 1.
               // Other entries are {guestTypes index, money, points}, where -1 means the value
               // is not shown.
               if (item.length == 1) {
                  canvas.setColor(ColorUtil.rgb(60, 100, 200));
                  canvas.fillRect(col1 - 1, rowY - 1, layout[5] - 10 - col1 + 2, 14.0F);
                  canvas.setColor(ColorUtil.rgb(255, 255, 255));
                  canvas.drawString(this.formatCountText("<0>月", item[0] + 1), (float)(col1 + 6), (float)rowY);
               } else {
                  // Width-2 facilities draw the guest with icon mode 12, others with 4.
                  int iconMode = this.background.width == 2 ? 12 : 4;
                  this.gameState.drawCharacterPose(canvas, col1 + 6, rowY + 12, 28, this.gameState.guestTypes[item[0]], iconMode);
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(this.gameState.guestTypes[item[0]].name, (float)(col1 + 15), (float)rowY);
                  if (item[2] != -1) {
                     canvas.drawString(this.formatCountText("<0>P", item[2]), layout[5] - 80, rowY, 4);
                  }

                  if (item[1] != -1) {
                     canvas.drawString(this.formatMoney("元", (long)item[1]), layout[5] - 10, rowY, 4);
                  }
               }

               rowY += 16;
            }

            int lineY = layout[6] - 21;
            canvas.setColor(ColorUtil.rgb(206, 187, 153));
            canvas.drawLine(layout[7] + 2, lineY, layout[5] - 3, lineY);
            int sumY = lineY + 4;
            int guestCount = 0;
            int totalMoney = 0;
            int totalPoints = 0;

            // Totals count only guest rows (longer than one element) and skip -1 values.
            for(int j = 0; j < this.items.size(); ++j) {
               int[] item = (int[])this.items.elementAt(j);
               if (item.length > 1) {
                  if (item[1] != -1) {
                     totalMoney += item[1];
                  }

                  totalPoints = item[2] != -1 ? item[2] + totalPoints : totalPoints;
                  ++guestCount;
               }
            }

            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("合计", (float)col1, (float)sumY);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(this.formatCountText("<0>人", guestCount), col1 + 60, sumY, 4);
            canvas.drawString(this.formatCountText("<0>P", totalPoints), layout[5] - 80, sumY, 4);
            canvas.drawString(this.formatMoney("元", (long)totalMoney), layout[5] - 10, sumY, 4);
            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("过去最高纪录", (float)col1, (float)footerY);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            // The footer shows the tile's recorded peaks, points from peakY and money from peakX.
            canvas.drawString(this.formatCountText("<0>P", tile.peakY), layout[5] - 80, footerY, 4);
            canvas.drawString(this.formatMoney("元", (long)tile.peakX), layout[5] - 10, footerY, 4);
         } else if (choice == 4) {
            canvas.setColor(ColorUtil.rgb(0, 0, 0));
            canvas.drawString("使用物品", (float)(col1 + 20), (float)labelY);
            canvas.drawString("次数", layout[5] - 10, labelY, 4);
            drawScrollBar(canvas, layout, this.bounds2.length, 7, -1);
            int rowY = layout[4] + 7;

            // On this page bounds2 holds building indices, and each one indexes both buildingList
            // and itemUseCounts. In drawFacilityDetail the same array holds the cost and
            // popularity deltas instead, so its meaning depends on mode and the page.
            for(int i = this.scrollOffset; i < this.scrollOffset + 7 && i < this.bounds2.length; ++i) {
               int key = this.bounds2[i];
               UnitData facility = this.gameState.unitDefs[key];
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               // Each row shows the item name, its category icon and the count from
               // background.buildingFlags.
               canvas.drawString(facility.name, (float)(col1 + 20), (float)rowY);
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(this.formatCountText("<0>个", this.background.buildingFlags[key]), layout[5] - 10, rowY, 4);
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               this.gameState.drawCategoryIcon(canvas, col1, rowY - 3, facility.category);
               rowY += 16;
            }

            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("该设施物品使用记录", 120.0F, footerY, 2);
         }
      }

   }

   // Draws the animated result of using an item on a facility.
   private void drawFacilityDetail(ColorUtil canvas) {
      int[] layout = drawPanel(canvas, 218, 186, "设施强化", 8, 24, 21, 80, 4);
      int labelY = layout[4] - 16;
      canvas.setColor(ColorUtil.rgb(0, 0, 0));
      canvas.drawString(this.font.name, 120.0F, labelY, 2);
      int col1 = layout[7] + 10;
      int topY = layout[4] + 7;
      // Page 0 animates the item falling onto the facility and rolls the cost and popularity
      // numbers. Later pages play each queued effect group from items, two elements per group: the
      // type (1 skills, 2 affinity stars, 5 scenery) and its rows {index, amount}.
      if (this.page == 0) {
         int previewY = topY + 5;
         // currentEmpty is true only when no group is queued and both deltas in bounds2 are 0; it
         // picks the no-effect sprite and message.
         boolean currentEmpty = this.items.size() == 0;

         for(int i = 0; i < this.bounds2.length; ++i) {
            currentEmpty = this.bounds2[i] != 0 ? false : currentEmpty;
         }

         int centerX = layout[7] + (layout[5] - layout[7]) / 2 - 30;
         canvas.setClip(0.0F, previewY - 2 + 5, 240.0F, 69.0F);
         int facilityY = previewY + 5;
         int maxWidth = this.background.getMaxWidth() - 1;
         int maxHeight = this.background.getMaxHeight() - 1;
         int defaultStyle = GameState.maxInt(this.background.spawnRate, 0);
         int facilityStyle = this.cell != null ? this.cell.variant() : defaultStyle;
         this.gameState.drawFacility(canvas, this.background, centerX - (-maxWidth + maxHeight) * 30 / 2, facilityY + 35, true, facilityStyle);
         // Item drops onto the facility, flickering shortly before it lands.
         if (this.animFrame >= 0 && this.animFrame <= 39 && (this.animFrame < 29 || (this.animFrame - 29 + 2) % 4 != 0 || this.animFrame >= 38)) {
            // Drawn from frame 0 to 39, skipping frames 31 and 35 (every fourth from 29 to 37) for
            // the flicker; the sprite frame is the item's category.
            this.gameState.sprites.draw(canvas, 112.0F, Interpolation.interpolateInt(-10, 40, 30, this.animFrame, 50) + facilityY - 8, 15, this.font.category);
         }

         // From frame 42 the landing effect plays once and holds its last frame: sprite 63 with no
         // effect, 62 otherwise.
         if (42 <= this.animFrame) {
            if (currentEmpty) {
               this.gameState.sprites.draw(canvas, 120.0F, facilityY + 40 - 4 + 12, 63, GameState.minInt(this.animFrame - 42, this.gameState.sprites.sprites[63].frameCount() - 1));
            } else {
               this.gameState.sprites.draw(canvas, 120.0F, facilityY + 40, 62, GameState.minInt(this.animFrame - 42, this.gameState.sprites.sprites[62].frameCount() - 1));
            }
         }

         canvas.resetClip();
         int moneyY = layout[6] - 5 - 32;
         int effectsX = col1 + 36;
         String[] params = new String[]{"费用", "人气"};
         int[] before = new int[]{this.bounds[0], this.bounds[1]};
         int[] after = new int[]{this.bounds[2], this.bounds[3]};

         for(int i = 0; i < params.length; ++i) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(params[i], (float)effectsX, (float)moneyY);
            // From frame 43 a nonzero delta blinks beside the old value (frames 6 to 13 of each
            // 14) for 40 frames. Then the old value and delta scroll up while the new value slides
            // in over 14 frames inside a 12-pixel clip.
            if (43 <= this.animFrame && this.bounds2[i] != 0) {
               int animationTime = this.animFrame - 43;
               // Cost deltas are money-formatted with an empty unit, popularity plain; zero or
               // positive gets a plus sign.
               String str = i == 0 ? this.formatMoney("", (long)this.bounds2[i]) : String.valueOf(this.bounds2[i]);
               if (this.bounds2[i] >= 0) {
                  str = "+" + str;
               }

               if (animationTime < 40 && animationTime % 14 >= 6) {
                  canvas.setColor(ColorUtil.rgb(0, 0, 255));
                  if (this.bounds2[i] < 0) {
                     canvas.setColor(ColorUtil.rgb(255, 0, 0));
                  }

                  canvas.drawString(str, (float)(layout[5] - 10 - 36 + 10), (float)moneyY);
               }

               if (animationTime < 40) {
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(i == 0 ? this.formatMoney("元", (long)before[i]) : "" + before[i] + "  ", layout[5] - 10 - 36, moneyY, 4);
               } else {
                  animationTime -= 40;
                  canvas.setClip(0.0F, moneyY, 240.0F, 12.0F);
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(i == 0 ? this.formatMoney("元", (long)before[i]) : "" + before[i] + "  ", layout[5] - 10 - 36, moneyY - animationTime, 4);
                  canvas.setColor(ColorUtil.rgb(0, 0, 255));
                  if (this.bounds2[i] < 0) {
                     canvas.setColor(ColorUtil.rgb(255, 0, 0));
                  }

                  canvas.drawString(str, (float)(layout[5] - 10 - 36 + 10), (float)(moneyY - animationTime));
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(i == 0 ? this.formatMoney("元", (long)after[i]) : "" + after[i] + "  ", layout[5] - 10 - 36, GameState.maxInt(14 - animationTime, 0) + moneyY, 4);
                  canvas.resetClip();
               }
            } else {
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(i == 0 ? this.formatMoney("元", (long)before[i]) : "" + before[i] + "  ", layout[5] - 10 - 36, moneyY, 4);
            }

            moneyY += 16;
         }

         int footerY = layout[6] + 4;
         if (currentEmpty) {
            // The no-effect text appears from frame 50; handleInput accepts confirm from 55.
            if (this.animFrame >= 50) {
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString("没有效果…", 120.0F, footerY, 2);
               this.gameState.sprites.sprites[8].advance();
               this.gameState.sprites.sprites[8].draw(canvas, layout[5] - 5, layout[2] - 5, this.gameState.sprites.timer);
            }
         } else {
            if (this.animFrame >= 97) {
               // points = cost delta / 100 + popularity delta / 2 grades the message: up to 2
               // small, up to 4 normal, above that large; any negative delta gives the decrease
               // text. Example: +300 and +2 give 3 + 1 = 4.
               int points = this.bounds2[0] / 100 + this.bounds2[1] / 2;
               String command = "";
               if (this.bounds2[0] != 0 && this.bounds2[1] != 0) {
                  command = Localizer.localizeText("人气和费用");
               } else if (this.bounds2[0] != 0) {
                  command = Localizer.localizeText("费用");
               } else if (this.bounds2[1] != 0) {
                  command = Localizer.localizeText("人气");
               }

               String feedback;
               if (this.bounds2[0] >= 0 && this.bounds2[1] >= 0) {
                  if (points <= 2) {
                     feedback = command + Localizer.localizeText("稍有提升");
                  } else if (points <= 4) {
                     feedback = command + Localizer.localizeText("增加了!!");
                  } else {
                     feedback = command + Localizer.localizeText("大幅增加了!!");
                  }
               } else {
                  feedback = command + Localizer.localizeText("下降了…");
               }

               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(feedback, 120.0F, footerY, 2);
            }

            // The marker appears at 103, the frame from which handleInput accepts confirm on this
            // page.
            if (this.animFrame >= 103) {
               this.gameState.sprites.sprites[8].advance();
               this.gameState.sprites.sprites[8].draw(canvas, layout[5] - 5, layout[2] - 5, this.gameState.sprites.timer);
            }
         }
      } else {
         // Each group page reads the first two items; handleInput removes that pair on confirm, so
         // the next group comes to the front.
         int type = (Integer)this.items.elementAt(0);
         int[][] targets = (int[][])this.items.elementAt(1);
         if (type == 2) {
            int tableTop = layout[4] + 7 + 18;

            for(int row = 0; row < Zone.defaultTiles.length; ++row) {
               Zone category = this.gameState.shopItems[Zone.defaultTiles[row][0]];
               int rowY = tableTop + 4 + row * 20;
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(category.zoneName, (float)col1, (float)rowY);

               for(int i = 0; i < Zone.defaultTiles[row].length; ++i) {
                  Zone evt = this.gameState.shopItems[Zone.defaultTiles[row][i]];
                  int[] coords = this.gameState.layoutColumn(col1 + 29, layout[5] - 10, 10, i, 2);
                  int borderWidth = coords[1] - coords[0];
                  if (row == 0) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(coords[0], rowY - 2, borderWidth, (Zone.defaultTiles.length - 2) * 20 + 15);
                     String genderText;
                     if (i == 0) {
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        genderText = "男性";
                     } else {
                        canvas.setColor(ColorUtil.rgb(255, 0, 0));
                        genderText = "女性";
                     }

                     canvas.drawString(genderText, borderWidth / 2 + coords[0], rowY - 18, 2);
                  } else if (row == Zone.defaultTiles.length - 1) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(coords[0], rowY - 2, borderWidth, 15.0F);
                  }

                  // Only targeted entries change: the number of new stars blinks while the stars
                  // are hidden during frames 0 to 39, then from 40 the new count slides up over 14
                  // frames. Example: slotCounts 13 with gain 4 shows +1 and then 17 / 5 = 3 stars.
                  int value = this.background.slotCounts[evt.index] / 5;
                  int gain = -99;

                  for(int t = 0; t < targets.length; ++t) {
                     if (targets[t][0] == evt.index) {
                        gain = targets[t][1];
                     }
                  }

                  int starY = rowY - 1;
                  if (gain != -99) {
                     int frame = this.animFrame;
                     if (frame < 40 && frame % 14 >= 6) {
                        int extra = (this.background.slotCounts[evt.index] + gain) / 5 - value;
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        canvas.drawString("+" + extra, coords[1], rowY + 2 - 1, 4);
                     }

                     if (frame >= 40) {
                        canvas.setClip(0.0F, starY, 240.0F, 13.0F);
                        value = (gain + this.background.slotCounts[evt.index]) / 5;
                        starY = GameState.maxInt(14 - (frame - 40), 0) + starY;
                     } else {
                        value = 0;
                     }
                  }

                  for(int star = 0; star < value; ++star) {
                     int starX = coords[0] + star / 2 * 14;
                     if (star % 2 == 0) {
                        this.gameState.sprites.draw(canvas, starX, starY + 1, 76, 0);
                     }

                     this.gameState.sprites.draw(canvas, starX, starY + 1, 76, star % 2 + 2);
                  }

                  canvas.resetClip();
               }
            }
         } else if (type == 1) {
            int rowY = layout[4] + 7;

            for(int row = 0; row < this.buildingIds.length; ++row) {
               int extraHeight = 0;
               if (row == this.buildingIds.length - 1) {
                  extraHeight = -1;
               }

               int boxWidth = layout[5] - layout[7] - 20;
               int dividerWidth = boxWidth / 2 + 40;
               canvas.setColor(ColorUtil.rgb(206, 187, 153));
               canvas.drawRect(layout[7] + 10, rowY, boxWidth - 1, extraHeight + 16);
               canvas.drawRect(layout[7] + 10, rowY, dividerWidth, extraHeight + 16);
               int key = this.buildingIds[row];
               if (key != -1) {
                  // resultValue keeps the last matching target's amount, or -99 when this skill is
                  // not affected.
                  int resultValue = -99;

                  for(int t = 0; t < targets.length; ++t) {
                     resultValue = targets[t][0] == key ? targets[t][1] : resultValue;
                  }

                  canvas.setClip(0.0F, rowY + 3, 240.0F, 12.0F);
                  int structureY = rowY + 3;
                  int levelY = rowY + 3;
                  if (resultValue != -99) {
                     if (this.animFrame < 40 && this.animFrame % 14 >= 6) {
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        // An unknown skill (handled 0) blinks the discovery text and then its name
                        // slides in; a known one blinks +amount and then its pips slide.
                        if (this.gameState.characterTypes[key].handled == 0) {
                           canvas.drawString("新发现!!", layout[7] + 10 + dividerWidth / 2 + 1, rowY + 3, 2);
                        } else {
                           canvas.drawString("+" + resultValue, (float)(layout[5] - 14), (float)(rowY + 3));
                        }
                     }

                     if (this.animFrame >= 40) {
                        int slide = this.animFrame - 40;
                        if (this.gameState.characterTypes[key].handled == 0) {
                           canvas.setColor(ColorUtil.rgb(0, 0, 255));
                           canvas.drawString(this.gameState.characterTypes[key].text, layout[7] + 10 + dividerWidth / 2 + 1, rowY + 3 + GameState.maxInt(14 - slide, 0), 2);
                           structureY -= GameState.minInt(slide, 14);
                        }

                        if (this.background.extraData[key] + resultValue > 0) {
                           int levelX = layout[7] + 10 + dividerWidth + 5;

                           for(int level = 0; level < 3; ++level) {
                              int frame = level < this.background.extraData[key] + resultValue ? 1 : 0;
                              this.gameState.sprites.draw(canvas, levelX, rowY + 3 + GameState.maxInt(14 - slide, 0), 76, frame);
                              levelX += 14;
                           }

                           levelY -= GameState.minInt(slide, 14);
                        }
                     }
                  }

                  if (this.gameState.characterTypes[key].handled != 0) {
                     canvas.setColor(ColorUtil.rgb(96, 64, 32));
                     canvas.drawString(this.gameState.characterTypes[key].text, layout[7] + 10 + dividerWidth / 2 + 1, structureY, 2);
                     int levelX = layout[7] + 10 + dividerWidth + 5;

                     for(int level = 0; level < 3; ++level) {
                        int frame = level < this.background.extraData[key] ? 1 : 0;
                        this.gameState.sprites.draw(canvas, levelX, levelY, 76, frame);
                        levelX += 14;
                     }
                  }

                  canvas.resetClip();
               }

               rowY += 16;
            }
         } else if (type == 5) {
            // Scenery group: blinks :gain, then rolls getUpgradeCost() up to cost plus gain over
            // 14 frames.
            int sceneryGain = targets[0][1];
            int previewY = topY + 5;
            int centerX = layout[7] + (layout[5] - layout[7]) / 2 - 30;
            canvas.setClip(0.0F, previewY - 2 + 5, 240.0F, 69.0F);
            int facilityY = previewY + 5;
            int maxWidth = this.background.getMaxWidth() - 1;
            int maxHeight = this.background.getMaxHeight() - 1;
            int defaultStyle = GameState.maxInt(this.background.spawnRate, 0);
            int facilityStyle = this.cell != null ? this.cell.variant() : defaultStyle;
            this.gameState.drawFacility(canvas, this.background, centerX - (-maxWidth + maxHeight) * 30 / 2, facilityY + 35, true, facilityStyle);
            canvas.resetClip();
            int sceneryY = layout[6] - 5 - 16 - 6;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("景色", 90.0F, sceneryY, 4);
            String cost = ":" + sceneryGain;
            if (this.animFrame < 40 && this.animFrame % 14 >= 6) {
               this.gameState.drawNumber(canvas, 74, cost, 166, sceneryY + 1);
            }

            int animationTime = GameState.maxInt(this.animFrame - 40, 0);
            canvas.setClip(0.0F, sceneryY, 240.0F, 12.0F);
            this.gameState.drawNumber(canvas, 74, String.valueOf(this.background.getUpgradeCost()), 130, sceneryY + 1 - GameState.minInt(animationTime, 14));
            this.gameState.drawNumber(canvas, 74, String.valueOf(this.background.getUpgradeCost() + sceneryGain), 130, sceneryY + 1 + 14 - GameState.minInt(animationTime, 14));
            canvas.resetClip();
         }

         int footerY = layout[6] + 4;
         // From frame 60 the button shows 了解 when this is the last group and 更加!! otherwise;
         // handleInput accepts confirm from the same frame.
         if (this.animFrame >= 60) {
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            if (this.items.size() - 2 <= 0) {
               this.layoutText(canvas, "了解", 120, footerY, 2, 10, true);
            } else {
               this.layoutText(canvas, "更加!!", 120, footerY, 2, 10, true);
            }
         }
      }

   }

   /**
    * Builds the event slideshow (mode 5) from source with tokens from values: each tab-separated
    * row is "image id&text". Example: "0&Hi\t2&Bye" gives eventIds {0, 2} and names {"Hi", "Bye"}.
    * counters holds four steps for the bouncing figures of images 0 and 1.
    */
   public static MenuScreen parse(String source, String values) {
      String[] rows = StringUtils.split(StringUtils.replaceTokens(source, values), "\t", true);
      MenuScreen menu = new MenuScreen();
      menu.eventIds = new int[rows.length];
      menu.names = new String[rows.length];

      for(int index = 0; index < rows.length; ++index) {
         String[] pair = StringUtils.split(rows[index], "&", false);
         menu.eventIds[index] = Integer.parseInt(pair[0]);
         menu.names[index] = pair[1];
      }

      menu.mode = 5;
      menu.originX = 0;
      menu.originY = 0;
      menu.cursor = 0;
      menu.counters = new int[4];
      return menu;
   }

   private void loadImage(int index) {
      // Loads the sprite for eventIds[index] only if that slot is empty; loading releases every
      // other slot first, so only one event image is held. It also resets animFrame and the
      // counters so the new page restarts its reveal and bounce.
      int id = this.eventIds[index];
      if (this.eventAnims[id] == null) {
         for(int slot = 0; slot < this.eventAnims.length; ++slot) {
            if (this.eventAnims[slot] != null) {
               this.eventAnims[slot].release();
            }

            this.eventAnims[slot] = null;
         }

         this.eventAnims[id] = new Sprite("img" + id + ".inf", "seb" + id + ".inf");
         this.eventAnims[id].load(FileCache.read(1, 3));
         this.animFrame = 0;
         if (this.counters != null) {
            for(int slot = 0; slot < this.counters.length; ++slot) {
               this.counters[slot] = 0;
            }
         }

         if (id == 0) {
            this.rowCount = 4;
         }

         if (id == 1) {
            this.rowCount = 5;
         }

         if (id == 2) {
            this.rowCount = 4;
         }

      }
   }

   /**
    * Adjusts scrollOffset so the cursor lies within visible rows, then pulls it back while the
    * window would pass the end. Example: total 10, visible 5, cursor 7 from offset 0 gives 7 - 4 =
    * 3, showing rows 3 to 7.
    */
   private void scrollToRow(int total, int visible) {
      int row = this.cursor;
      if (total > 0) {
         if (row >= this.scrollOffset + visible) {
            this.scrollOffset = row - (visible - 1);
         }

         if (row < this.scrollOffset) {
            this.scrollOffset = row;
         }

         while(this.scrollOffset > 0 && total < this.scrollOffset + visible) {
            --this.scrollOffset;
         }

      }
   }

   /**
    * Message text and button labels for modes 1, 8 and 13; an empty choiceText gives the single
    * label 了解, and the cursor starts on the first label.
    */
   private void setInfo(String titleText, String choiceText) {
      this.originX = 0;
      this.originY = 0;
      this.cursor = 0;
      this.saveMessage = titleText;
      this.choices2 = StringUtils.split(choiceText.length() == 0 ? "了解" : choiceText, "\t", true);
   }

	/**
	 * Page count of the mode-9 summary, set by createSummary.
	 */
	private int dayCount;
	/**
	 * Mode 24: set when the count-up first finishes while bit 0x800 of gameData.ints[6] is clear;
	 * the tip box opens 40 updates later and input waits until then.
	 */
	private boolean tipPending;
	private int tipTimer;
	private int candidates;
	/**
	 * Mode-dependent counter: the count-up value times 100 in mode 24, the total item count in 31,
	 * the shown reward index or -1 in 42, a countdown in 10.
	 */
	public int animIndex;
	/**
	 * guestTypes index of the speaker in mode 0.
	 */
	public int kind;
	/**
	 * Crop shown by the mode-26 title, and in mode 30 the plan whose page is opened first.
	 */
	public Crop border;
	/**
	 * Scoreboard whose results modes 24 and 34 show and award.
	 */
	public Scoreboard festival;
	/**
	 * Answer read by the opener through parent: -1 for none or cancel, otherwise the confirmed
	 * button index, or a mode result such as 0 for a chosen group in 23 and 1 after navigating in
	 * 37, 38 and 39.
	 */
	public int choice = -1;

	private boolean handleInput() {

		// Handles input for the list and detail modes after update(). Each branch first reads a
		// child's answer from parent, then moves the cursor or page, and handles confirm (1048576)
		// and cancel (isKeyPressed(2)). It returns what finish() or switchTo returns when it
		// closes or opens a screen, and true otherwise.
		if (mode == 18) {
			// Only the mode-38 child is kept in parent here; it answers 1 after navigating to a
			// guest, and the inn info then closes too.
			if (parent != null) {
				if (parent.choice == 1) {
					return closeScreen();
				}
				parent = null;
			}
			animFrame = (animFrame + 1) % 20;
			int tempIndex = page;
			// Pages wrap through 0 to 2, and a page change resets cursor and scroll.
			if (input.isRepeated(65536)) {
				page = (page - 1 + 3) % 3;
			} else if (input.isRepeated(262144)) {
				page = (page + 1 + 3) % 3;
			}
			if (tempIndex != page) {
				cursor = 0;
				scrollOffset = 0;
			}
			if (page == 0) {
				if (input.isRepeated(131072)) {
					cursor = (cursor - 1 + 3) % 3;
				}
				if (input.isRepeated(524288)) {
					cursor = (cursor + 1) % 3;
				}
				if (input.isPressed(1048576)) {
					if (cursor == 0) {
						return switchTo(new MenuScreen(40));
					}
					if (cursor == 1) {
						parent = new MenuScreen(38);
						return switchTo(parent);
					}
					if (cursor == 2) {
						return switchTo(new MenuScreen(31));
					}
				}
			} else if (page == 1) {
				moveCursor(2, 1);
			} else if (page == 2) {
				if (input.isRepeated(131072)) {
					// History scroll is clamped between 0 and size + 1 - 7; the extra row is the
					// current month.
					scrollOffset = GameState.clampRange(scrollOffset - 1, 0, gameState.historyLog.size() + 1 - 7);
				} else if (input.isRepeated(524288)) {
					scrollOffset = GameState.clampRange(scrollOffset + 1, 0, gameState.historyLog.size() + 1 - 7);
				}
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode == 20) {
			if (parent != null) {
				if (parent.choice == 0) {
					// Applies the group chosen in mode 23: if the type is in another slot the two
					// slots swap, otherwise it is placed; a null choice clears the slot. Example:
					// slots {3, 5}, cursor 0, choice type 5 gives {5, 3}.
					ItemData building = parent.guestType;
					if (building != null) {
						int index = GameState.indexOf(gameState.slots, building.index);
						if (index != -1) {
							gameState.slots[index] = gameState.slots[cursor];
						}
						gameState.slots[cursor] = building.index;
					} else {
						gameState.slots[cursor] = -1;
					}
				}
				parent = null;
			}
			animFrame = (animFrame + 1) % 20;
			if (input.isRepeated(65536)) {
				cursor = (cursor - 1 + gameState.slots.length) % gameState.slots.length;
			}
			if (input.isRepeated(262144)) {
				cursor = (cursor + 1) % gameState.slots.length;
			}
			if (input.isPressed(1048576)) {
				int index = gameState.slots[cursor];
				ItemData sb = index != -1 ? gameState.guestTypes[index] : null;
				// The picker receives the slot's current type so load() can place its cursor on
				// that row.
				parent = new MenuScreen(23);
				parent.guestType = sb;
				return switchTo(parent);
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode == 21) {
			int tempIndex = page;
			if (guest != null) {
				if (input.isRepeated(65536)) {
					page = (page - 1 + 2) % 2;
				}
				if (input.isRepeated(262144)) {
					page = (page + 1) % 2;
				}
			}
			// Scroll resets only when moving onto page 1.
			if (tempIndex != page && page == 1) {
				cursor = 0;
				scrollOffset = 0;
			}
			// page moves only while unit is set, so reaching 1 this way needs a unit.
			if (page == 1) {
				// The log has one extra totals row, and 7 rows are visible.
				int size = guest.usageLog.size() + 1;
				if (input.isRepeated(131072)) {
					scrollOffset = GameState.clampRange(scrollOffset - 1, 0, size - 7);
				} else if (input.isRepeated(524288)) {
					scrollOffset = GameState.clampRange(scrollOffset + 1, 0, size - 7);
				}
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
			if (input.isPressed(1048576)) {
				return closeScreen();
			}
		} else if (mode == 23) {
			// Confirm on a type that sits in a different slot shows a message and keeps the picker
			// open. Otherwise guestType becomes the choice (null for the -1 row), choice 0 tells
			// mode 20 to apply it, and the picker closes; both confirm and cancel first clear
			// isReady on the rows counted while drawing.
			boolean done = false;
			moveCursor(bounds2.length, 5);
			if (input.isPressed(1048576)) {
				if (bounds2[cursor] != -1) {
					int index = GameState.indexOf(gameState.slots, bounds2[cursor]);
					if (guestType != gameState.guestTypes[bounds2[cursor]] && index != -1) {
						return switchTo(createTitledMessage("已设定", ""));
					}
				}
				guestType = null;
				if (bounds2[cursor] != -1) {
					guestType = gameState.guestTypes[bounds2[cursor]];
				}
				choice = 0;
				done = true;
			} else if (GameState.isKeyPressed(2)) {
				done = true;
			} else if (input.isRepeated(65536)) {
				page = (page - 1 + 2) % 2;
			} else if (input.isRepeated(262144)) {
				page = (page + 1) % 2;
			}
			if (done) {
				for (int i = 0; i < buildingIds.length; i++) {
					if (buildingIds[i] > 0 && bounds2[i] != -1) {
						gameState.guestTypes[bounds2[i]].isReady = false;
					}
				}
				return closeScreen();
			}
		} else if (mode == 22) {
			if (parent != null) {
				if (parent.choice == 0) {
					return true;
				}
				parent = null;
			}
			animFrame = (animFrame + 1) % 20;
			if (items.size() > 0) {
				moveCursor(items.size(), 5);
			}
			if (input.isPressed(1048576)) {
				if (items.size() > 0) {
					// Buying: the price comes from getEffectValue, and short money opens a
					// message. Otherwise money is spent and recorded, owned rises, a positive
					// stock drops by one, and kind-0 goods go into goodsStock.
					UnitData u = gameState.unitDefs[((Integer) items.elementAt(cursor)).intValue()];
					int price = u.getEffectValue();
					if (gameState.gameData.longs[0] < price) {
						return switchTo(createTitledMessage("金额不足", ""));
					}
					gameState.spend(price);
					gameState.record(1, 0, price);
					u.owned++;
					if (u.currentValue > 0) {
						u.currentValue--;
					}
					if (u.kind == 0) {
						gameState.goodsStock[u.index]++;
					}
					// count totals owned items over all unitDefs and scales the bias gain: doubled
					// from 200, four times from 250, six times from 300. The sum is capped at
					// 10,000,000 and rounded down to hundreds. Example: stats[2] 155 at count 260
					// with bias 1000 gives 1620, stored as 1600.
					int count = 0;
					for (int i = 0; i < gameState.unitDefs.length; i++) {
						if (gameState.unitDefs[i].owned > 0) {
							count += gameState.unitDefs[i].owned;
						}
					}
					if (u.stats[2] > 0) {
						int add = u.stats[2];
						if (count >= 300) {
							add *= 6;
						} else if (count >= 250) {
							add *= 4;
						} else if (count >= 200) {
							add *= 2;
						}
						u.bias = GameState.minInt(add + u.bias, 10000000);
						u.bias = u.bias / 100 * 100;
					}
					// An item whose stock reaches 0 leaves the list; removing from the back keeps
					// the remaining indices valid.
					if (u.currentValue == 0) {
						for (int i = items.size() - 1; i >= 0; i--) {
							if (((Integer) items.elementAt(i)).intValue() == u.index) {
								items.removeElementAt(i);
							}
						}
					}
					MenuScreen m2 = gameState.startEvent(u.gridA, null, null, 0);
					// An emptied shop triggers event 120, clears the new-markers counted while
					// drawing and closes.
					if (items.size() == 0) {
						gameState.triggerEvent(120, null, null);
						for (int i = 0; i < buildingIds.length; i++) {
							if (buildingIds[i] > 0) {
								gameState.unitDefs[i].done = false;
							}
						}
						return closeScreen();
					}
					// The cursor is clamped to the shorter list and the window scrolled to it.
					cursor = GameState.minInt(cursor, items.size() - 1);
					scrollToRow(items.size(), 5);
					// Milestones: event 170 at 55 owned items while ints[35] is 0, event 171 at
					// 150 while it is 1 and the item started no event, otherwise event 137 when
					// the item started none.
					if (gameState.gameData.ints[35] == 0 && !gameState.isFlagSet(170) && count >= 55) {
						gameState.triggerEvent(170, null, null);
					} else if (gameState.gameData.ints[35] == 1 && !gameState.isFlagSet(171) && count >= 150) {
						if (m2 == null) {
							gameState.triggerEvent(171, null, null);
						}
					} else if (m2 == null) {
						gameState.triggerEvent(137, null, null);
					}
				}
			} else if (GameState.isKeyPressed(2)) {
				// Cancel triggers event 120 once, clears the counted markers and closes.
				if (!gameState.isFlagSet(120)) {
					gameState.triggerEvent(120, null, null);
				}
				for (int i = 0; i < buildingIds.length; i++) {
					if (buildingIds[i] > 0) {
						gameState.unitDefs[i].done = false;
					}
				}
				return closeScreen();
			}
		} else if (mode == 29) {
			animFrame = (animFrame + 1) % 20;
			moveCursor(bounds2.length, 6);
			if (input.isPressed(1048576)) {
				if (bounds2.length > 0) {
					// At most three plans may run at once (state 2 or 4). Choosing an available
					// plan (state 1) opens its mode-30 page and shares buildingIds, so markers
					// counted there are cleared with this list's.
					int running = 0;
					for (int i = 0; i < bounds2.length; i++) {
						Crop crop = gameState.crops[bounds2[i]];
						if (crop.state == 2 || crop.state == 4) {
							running++;
						}
					}
					if (gameState.crops[bounds2[cursor]].state == 1) {
						if (running >= 3) {
							return switchTo(createTitledMessage("已经在进行三个投资了", ""));
						}
						parent = new MenuScreen(30);
						parent.border = gameState.crops[bounds2[cursor]];
						parent.buildingIds = buildingIds;
						return switchTo(parent);
					}
				}
			} else if (GameState.isKeyPressed(2)) {
				// Cancel clears ready on every crop counted while drawing.
				for (int i = 0; i < buildingIds.length; i++) {
					if (buildingIds[i] > 0) {
						gameState.crops[i].ready = false;
					}
				}
				return closeScreen();
			}
		} else if (mode == 24) {
			// count the result up, then hand out the prizes
			long target = 100L * festival.lastScoreSum;
			animFrame++;
			if (phase == 0 && animFrame >= 10) {
				// The count-up starts 10 updates in and lasts 50 steps, 25 for targets below 10
				// and 5 for targets of 2 or less; phase 1 begins 10 updates after it ends and
				// plays sound 15.
				int duration = 50;
				if (target < 10L) {
					duration = 25;
				}
				if (target <= 2L) {
					duration = 5;
				}
				int elapsed = animFrame - 10;
				animIndex = (int) Interpolation.interpolateLong(0L, target, duration, elapsed, 60);
				if (elapsed >= duration + 10) {
					phase = 1;
					animFrame = 0;
					gameState.playSound(15);
					// The first finish ever sets bit 0x800 and queues the tip; while it is pending
					// this branch returns before reading input.
					if (!BitOps.hasBits(gameState.gameData.ints[6], 2048)) {
						tipPending = true;
						tipTimer = 0;
						gameState.gameData.ints[6] |= 0x800;
					}
				}
			}
			if (tipPending) {
				if (++tipTimer >= 40) {
					switchTo(createTitledMessage("\u5f97\u5206\u8fd8\u662f\u633a\u9ad8\u7684\u561b!!<br>\u5411\u4e0b\u62c9\u52a8\u6eda\u52a8\u6761\u67e5\u770b\u8be6\u7ec6\u6295\u7968\u5185\u5bb9\u3002",
							""));
					tipPending = false;
				}
				return true;
			}
			if (phase == 1) {
				moveCursor(2, 1);
				if (input.isPressed(1048576)) {
					// finished counts scoreboards already awarded or ranked first.
					int finished = 0;
					for (int i = 0; i < gameState.scoreboards.length; i++) {
						if (gameState.scoreboards[i].finished || gameState.scoreboards[i].topScore == 1) {
							finished++;
						}
					}
					// Not first, or already awarded: item prizes are given now and events 116
					// (with the money prize) and 149 fire. First place on an unawarded festival
					// opens the mode-34 ceremony with the same rewards, then triggers 172 or 173
					// when every scoreboard is done, or the festival's primary event otherwise.
					if (festival.topScore != 1 || festival.finished) {
						int prize = 0;
						for (int i = 0; i < rewards.length; i++) {
							if (rewards[i][0] == -1) {
								prize = rewards[i][1];
							} else {
								gameState.giveReward(new int[]{6, rewards[i][0], rewards[i][1]}, 0,
										formatLocalized("\u9644\u52a0\u5956\u52b1\u300e<co=000080><0></co>\u300f<1>\u4e2a\u83b7\u5f97",
										new StringBuilder(String.valueOf(gameState.unitDefs[rewards[i][0]].name)).append("\t")
										.append(rewards[i][1]).toString()));
							}
						}
						gameState.triggerEvent(116,
								new StringBuilder(String.valueOf(festival.title)).append("\t").append(formatMoney("元", (long) prize))
								.toString(), new int[]{prize});
						gameState.triggerEvent(149, new StringBuilder(String.valueOf(festival.title)).append("\t").append(festival.title).toString(), null);
					} else {
						MenuScreen m2 = new MenuScreen(34);
						m2.rewards = rewards;
						m2.festival = festival;
						switchTo(m2);
						if (finished == gameState.scoreboards.length) {
							if (gameState.facilityTypes[65].status == 0) {
								gameState.triggerEvent(172, null, null);
							} else {
								gameState.triggerEvent(173, null, null);
							}
						} else {
							gameState.startEvent(festival.primaryGrid,
									new StringBuilder(String.valueOf(gameState.gameData.strings[0])).append("\t").append(festival.title).toString(),
									null, 0);
						}
					}
					// Festivals without flag 4 then queue summary 10, event 174 or 150, and the
					// mode-33 guidebook before this screen closes.
					if (!festival.hasFlag(4)) {
						switchTo(createSummary(10, ""));
						if (finished >= gameState.scoreboards.length) {
							gameState.triggerEvent(174, null, null);
						} else {
							gameState.triggerEvent(150, null, null);
						}
						switchTo(new MenuScreen(33));
					}
					return closeScreen();
				}
			}
		} else if (mode == 25) {
			// Page 0 plays sound 13 for a change or 14 for none at frame 40. With no change it
			// waits until 55, then moves on by itself if groups remain or closes on confirm; with
			// a change confirm from 103 moves on or closes.
			animFrame++;
			if (page == 0) {
				boolean allZero = true;
				for (int i = 0; i < bounds2.length; i++) {
					if (bounds2[i] != 0) {
						allZero = false;
					}
				}
				if (animFrame == 40) {
					if (!allZero) {
						gameState.playSound(13);
					} else {
						gameState.playSound(14);
					}
				}
				if (allZero) {
					if (animFrame >= 55) {
						if (items.size() > 0) {
							animFrame = 0;
							page = 1;
							return true;
						}
						if (input.isPressed(1048576)) {
							return closeScreen();
						}
					}
					return true;
				}
				if (animFrame >= 103 && input.isPressed(1048576)) {
					if (items.size() == 0) {
						return closeScreen();
					}
					animFrame = 0;
					page = 1;
				}
				return true;
			}
			// Each confirm applies the shown group to the facility type: type 2 adds to
			// slotCounts, type 1 adds to extraData and grants unknown skills first, type 5 adds to
			// cooldown but not below 0. After the last group the map's three animate calls run
			// with false and the screen closes.
			if (animFrame >= 60 && input.isPressed(1048576)) {
				// items holds pairs of an effect type and its (index, amount) rows
				int type = (Integer) items.elementAt(0);
				int[][] effects = (int[][]) items.elementAt(1);
				if (type == 2) {
					for (int i = 0; i < effects.length; i++) {
						this.background.slotCounts[effects[i][0]] += effects[i][1];
					}
				} else if (type == 1) {
					for (int i = 0; i < effects.length; i++) {
						if (gameState.characterTypes[effects[i][0]].handled == 0) {
							gameState.grantSkill(effects[i][0], true);
						}
						this.background.extraData[effects[i][0]] += effects[i][1];
					}
				} else if (type == 5) {
					Stage current = this.background;
					int value = this.background.cooldown;
					current.cooldown = GameState.maxInt(effects[0][1] + value, 0);
				}
				items.removeElementAt(0);
				items.removeElementAt(0);
				if (items.size() == 0) {
					gameState.mapData.animateStrength(false);
					gameState.mapData.animateChanges(false);
					gameState.mapData.animateGrowth(false);
					return closeScreen();
				}
				animFrame = 0;
			}
		} else if (mode == 26) {
			gameState.sprites.layers[8].advance();
			if (input.isPressed(1048576)) {
				return closeScreen();
			}
		} else if (mode == 28) {
			animFrame = (animFrame + 1) % 20;
			moveCursor(bounds2.length, 5);
			if (input.isPressed(1048576)) {
				// Using an item takes one from goodsStock, never below 0, and opens the mode-25
				// result with the item, cell and facility type.
				UnitData u = gameState.unitDefs[bounds2[cursor]];
				if (gameState.goodsStock[u.index] <= 0) {
					return switchTo(createMessage("没有此物品"));
				}
				parent = new MenuScreen(25);
				parent.font = u;
				parent.cell = cell;
				parent.background = this.background;
				gameState.goodsStock[u.index] = GameState.maxInt(gameState.goodsStock[u.index] - 1, 0);
				return switchTo(parent);
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode == 30) {
			if (parent != null) {
				// Child answers: action 0 with yes invests at once; action 1 with yes sets action
				// 2, shows the status screen and queues {0, crop index} on it, and on the next
				// update action 2 closes this screen.
				Crop crop = gameState.crops[bounds2[page]];
				if (parent.action == 2) {
					parent = null;
					return closeScreen();
				}
				if (parent.action == 1 && parent.choice == 0) {
					parent.action = 2;
					display.showScreen(gameState.statusInfo);
					CityPanel view = gameState.statusInfo;
					int[] command = new int[2];
					command[1] = crop.index;
					view.queueCommand(command);
					return true;
				}
				if (parent.action == 0 && parent.choice == 0) {
					parent = null;
					gameState.invest(crop);
					return closeScreen();
				}
			}
			if (input.isRepeated(65536)) {
				page = (page - 1 + bounds2.length) % bounds2.length;
			}
			if (input.isRepeated(262144)) {
				page = (page + 1) % bounds2.length;
			}
			if (input.isPressed(1048576)) {
				Crop crop = gameState.crops[bounds2[page]];
				// Confirm on a plan not running asks yes/no, or shows a message when money is
				// short; a running plan shows a different message.
				if (crop.state != 2 && crop.state != 4) {
					if (crop.price > gameState.gameData.longs[0]) {
						return switchTo(createMessage("资金不足"));
					}
					parent = createTitledMessage(formatLocalized("向『<0>』企划<br>投资<1>",
							new StringBuilder(String.valueOf(crop.name)).append("\t").append(formatMoney("元", (long) crop.price))
							.toString()), "是\t否");
					// action is 0 for plans without a harvest limit (maxHarvest -1) and 1
					// otherwise, which selects the path taken after yes.
					if (crop.maxHarvest == -1) {
						parent.action = 0;
					} else {
						parent.action = 1;
					}
					return switchTo(parent);
				}
				return switchTo(createMessage("已经正在投资"));
			}
			if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode == 31) {
			animFrame = (animFrame + 1) % 20;
			if (input.isRepeated(131072)) {
				// Scroll is clamped between 0 and items - 7; this list has no cursor.
				scrollOffset = GameState.clampRange(scrollOffset - 1, 0, items.size() - 7);
			} else if (input.isRepeated(524288)) {
				scrollOffset = GameState.clampRange(scrollOffset + 1, 0, items.size() - 7);
			} else if (GameState.isKeyPressed(2)) {
				return closeScreen();
			}
		} else if (mode != 32 && mode != 33) {
			if (mode == 34) {
				// phaseTimer counts updates in the current phase, and sound 11 plays at 40.
				// Confirm from 90 starts phase 1, plays music 12, shows the second caption and
				// fills the particle field.
				phaseTimer++;
				gameState.sprites.layers[8].advance();
				if (phase == 0 && phaseTimer == 40) {
					gameState.playSound(11);
				}
				if (phase == 0 && phaseTimer >= 90 && input.isPressed(1048576)) {
					phase = 1;
					phaseTimer = 0;
					page++;
					gameState.playMusic(12);
					// rows of falling particles above the screen
					particles = new Vector<>();
					// Rows from y -14 up to -176 every 6 pixels; each row's x step grows by 3 and
					// its shift moves by 8 modulo 20, so higher rows are sparser and offset. Each
					// particle is {x, y, frame, phase} with small random jitter.
					int step = 4;
					int shift = 0;
					for (int y = -14; y >= -180; y -= 6) {
						for (int x = 18; x < 200; x += step) {
							int px = x + shift + GameState.randomBelow(6) - 3;
							int py = GameState.randomBelow(6) + y - 3;
							particles.addElement(new int[]{px, py, GameState.randomBelow(9), GameState.randomBelow(20)});
						}
						shift += 8;
						shift %= 20;
						step += 3;
					}
				}
				if (particles != null) {
					// Each update moves a particle down 1 or 2 (one less near phase 0 and 30),
					// sets the frame's low bit for the second half of its 60-step phase, sways x
					// right in 11 to 19 and left in 31 to 49, and removes it below y 85. Going
					// backwards keeps indices valid while removing.
					for (int i = particles.size() - 1; i >= 0; i--) {
						int[] particle = (int[]) particles.elementAt(i);
						particle[1] += GameState.randomBelow(2) + 1;
						if (particle[3] % 30 < 4 || 26 < particle[3] % 30) {
							particle[1]--;
						}
						particle[3] = (particle[3] + 1 + GameState.randomBelow(5)) % 60;
						if (particle[3] < 30) {
							particle[2] = particle[2] / 2 * 2;
						}
						if (particle[3] >= 30) {
							particle[2] = particle[2] / 2 * 2 + 1;
						}
						if (10 < particle[3] && particle[3] < 20) {
							particle[0]++;
						}
						if (30 < particle[3] && particle[3] < 50) {
							particle[0]--;
						}
						if (particle[1] > 85) {
							particles.removeElementAt(i);
						}
					}
				}
				// Confirm in phase 1 from 17 pays the rewards, -1 rows as money recorded in
				// category 5 and the rest as items, then marks the festival finished.
				if (phase == 1 && phaseTimer >= 17 && input.isPressed(1048576)) {
					for (int i = 0; i < rewards.length; i++) {
						if (rewards[i][0] == -1) {
							gameState.record(0, 5, rewards[i][1]);
							gameState.earnMoney(rewards[i][1]);
						} else {
							gameState.giveReward(new int[]{6, rewards[i][0], rewards[i][1]}, 0,
									formatLocalized("\u9644\u52a0\u5956\u52b1\u300e<co=000080><0></co>\u300f<1>\u4e2a\u83b7\u5f97",
									new StringBuilder(String.valueOf(gameState.unitDefs[rewards[i][0]].name)).append("\t")
									.append(rewards[i][1]).toString()));
						}
					}
					festival.finished = true;
					return closeScreen();
				}
			} else if (mode == 36) {
				// Confirm opens mode 37 for the chosen type, or for all facilities on the -1 row;
				// a child answering 1 closes this list too.
				if (parent != null) {
					if (parent.choice == 1) {
						return closeScreen();
					}
					parent = null;
				}
				animFrame = (animFrame + 1) % 20;
				moveCursor(bounds2.length, 7);
				if (input.isPressed(1048576)) {
					if (bounds2.length > 0) {
						parent = new MenuScreen(37);
						parent.background = null;
						if (bounds2[cursor] != -1) {
							parent.background = gameState.facilityTypes[bounds2[cursor]];
						}
						return switchTo(parent);
					}
				} else if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode == 37) {
				animFrame = (animFrame + 1) % 20;
				moveCursor(items.size(), 7);
				// Left and right switch between the two column pages.
				if (input.isRepeated(65536)) {
					page = (page - 1 + 2) % 2;
				}
				if (input.isRepeated(262144)) {
					page = (page + 1 + 2) % 2;
				}
				// Confirm selects the tile on the status screen and sets choice 1 so the lists
				// below close too; key 8 opens the mode-43 sort popup sharing the same items
				// Vector, which it sorts in place.
				if (input.isPressed(1048576)) {
					Tile2 facility = (Tile2) items.elementAt(cursor);
					gameState.statusInfo.selectTile(gameState.mapData.tiles[facility.row][facility.col]);
					choice = 1;
					return closeScreen();
				}
				if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
				if (GameState.isKeyPressed(8)) {
					MenuScreen m2 = new MenuScreen(43);
					m2.items = items;
					return switchTo(m2);
				}
			} else if (mode == 38) {
				// A mode-39 child answering 1 passes the answer on: this list sets choice 1 and
				// closes.
				if (parent != null) {
					if (parent.choice == 1) {
						choice = 1;
						return closeScreen();
					}
					parent = null;
				}
				animFrame = (animFrame + 1) % 20;
				moveCursor(bounds2.length, 7);
				if (input.isPressed(1048576)) {
					if (bounds2.length > 0) {
						parent = new MenuScreen(39);
						parent.guestType = gameState.guestTypes[bounds2[cursor]];
						return switchTo(parent);
					}
				} else if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode == 39) {
				animFrame = (animFrame + 1) % 20;
				moveCursor(bounds2.length, 7);
				if (input.isPressed(1048576)) {
					// Confirm selects the unit on the status screen and sets choice 1 for the
					// lists below.
					Unit placed = (Unit) gameState.units.elementAt(bounds2[cursor]);
					gameState.statusInfo.selectObject(placed);
					choice = 1;
					return closeScreen();
				}
				if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode == 40) {
				animFrame = (animFrame + 1) % 20;
				moveCursor(bounds2.length, 7);
				if (input.isPressed(1048576)) {
					// Confirm selects the object's tile and shows the status screen.
					if (cursor < bounds2.length) {
						Tile2 facility = (Tile2) gameState.mapData.objects.elementAt(bounds2[cursor]);
						gameState.statusInfo.selectTile(gameState.mapData.tiles[facility.row][facility.col]);
						display.showScreen(gameState.statusInfo);
						return closeScreen();
					}
				} else if (GameState.isKeyPressed(2)) {
					return closeScreen();
				}
			} else if (mode == 42) {
				// A page change restarts the reward cycle at index 0. With several rewards
				// animFrame cycles 30 frames per reward: frames 0 to 19 show reward frame / 30, 20
				// to 29 set animIndex -1. Example: two rewards at animFrame 45 give 15, below 20,
				// so reward 1.
				int tempIndex = page;
				if (input.isRepeated(65536)) {
					page = (page - 1 + bounds2.length) % bounds2.length;
				}
				if (input.isRepeated(262144)) {
					page = (page + 1 + bounds2.length) % bounds2.length;
				}
				if (tempIndex != page) {
					animIndex = rank;
					animIndex = 0;
					animFrame = animIndex * 30;
				}
				if (gameState.companyList[bounds2[page]].rewardIds.length > 1) {
					int length = gameState.companyList[bounds2[page]].rewardIds.length;
					animFrame = (animFrame + 1) % (length * 30);
					if (animFrame % 30 < 20) {
						animIndex = animFrame / 30;
					} else {
						animIndex = -1;
					}
				}
				// Cancel clears locked on every combination counted while drawing.
				if (GameState.isKeyPressed(2)) {
					for (int i = 0; i < buildingIds.length; i++) {
						if (buildingIds[i] > 0) {
							gameState.companyList[i].locked = false;
						}
					}
					return closeScreen();
				}
			} else if (mode == 43) {
				// sort the list by the chosen column; marks hold each column's direction
				int[] selected = takeSelection();
				if (selected != null) {
					int id = selected[0];
					// Ids 22 to 26 map to sort keys 0 to 4: popularity, power, getTotalAttack,
					// yearly users and bonusA.
					int sortKey;
					if (id == 22) {
						sortKey = 0;
					} else if (id == 23) {
						sortKey = 1;
					} else if (id == 24) {
						sortKey = 2;
					} else if (id == 25) {
						sortKey = 3;
					} else if (id == 26) {
						sortKey = 4;
					} else {
						sortKey = 0;
					}
					for (int i = 0; i < items.size() - 1; i++) {
						for (int j = items.size() - 1; j > i; j--) {
							Tile2 prev = (Tile2) items.elementAt(j - 1);
							Tile2 next = (Tile2) items.elementAt(j);
							int prevValue;
							int nextValue;
							if (sortKey == 0) {
								prevValue = prev.popularity();
								nextValue = next.popularity();
							} else if (sortKey == 1) {
								prevValue = prev.power;
								nextValue = next.power;
							} else if (sortKey == 2) {
								prevValue = prev.getTotalAttack();
								nextValue = next.getTotalAttack();
							} else if (sortKey == 3) {
								prevValue = prev.yearlyUsers();
								nextValue = next.yearlyUsers();
							} else if (sortKey == 4) {
								prevValue = prev.bonusA;
								nextValue = next.bonusA;
							} else {
								nextValue = 0;
								prevValue = 0;
							}
							// A direction of 0 swaps when the earlier value is smaller, so the
							// list ends highest first; 1 sorts lowest first.
							if (buildingIds[sortKey] == 0 && prevValue < nextValue || buildingIds[sortKey] == 1 && prevValue > nextValue) {
								Object tmp = items.elementAt(j - 1);
								items.setElementAt(items.elementAt(j), j - 1);
								items.setElementAt(tmp, j);
								if (flags != null) {
									boolean flag = flags[j - 1];
									flags[j - 1] = flags[j];
									flags[j] = flag;
								}
							}
						}
					}
					// The used key's direction flips and all others reset to 0, so choosing the
					// same column twice reverses the order.
					for (int i = 0; i < buildingIds.length; i++) {
						if (i == sortKey) {
							buildingIds[i] = (buildingIds[sortKey] + 1) % 2;
						} else {
							buildingIds[i] = 0;
						}
					}
					display.invalidate();
				}
			}
		} else {
			// bounds2 is built on the first update from the scoreboards in phase 1, and page
			// becomes the position the current scoreboard takes in that list.
			if (bounds2 == null) {
				Vector vc = new Vector<>();
				int current = gameState.getCurrentScoreboard();
				for (int i = 0; i < gameState.scoreboards.length; i++) {
					if (current == i) {
						page = vc.size();
					}
					if (gameState.scoreboards[i].phase == 1) {
						vc.addElement(new Integer(i));
					}
				}
				bounds2 = GameState.toIntArray(vc);
				buildingIds = new int[bounds2.length];
			}
			if (parent != null) {
				// Applying (choice 0): every scoreboard without flag 4 gets new empty entry lists,
				// every other started week is cancelled, the chosen board starts a new week, event
				// 151 fires, and the counted markers are cleared.
				if (parent.choice == 0) {
					int index = bounds2[page];
					for (int i = 0; i < gameState.scoreboards.length; i++) {
						Scoreboard scoreboard = gameState.scoreboards[i];
						if (!scoreboard.hasFlag(4)) {
							scoreboard.topEntries = new Vector<>();
							scoreboard.recentEntries = new Vector<>();
						}
					}
					for (int i = 0; i < gameState.scoreboards.length; i++) {
						Scoreboard scoreboard = gameState.scoreboards[i];
						if (i != index && scoreboard.weekStarted && !scoreboard.hasFlag(4)) {
							scoreboard.weekStarted = false;
							scoreboard.weekStartTime = 0;
						}
					}
					Scoreboard scoreboard = gameState.scoreboards[index];
					scoreboard.startNewWeek();
					gameState.triggerEvent(151, scoreboard.title, null);
					for (int i = 0; i < buildingIds.length; i++) {
						if (buildingIds[i] > 0) {
							gameState.scoreboards[bounds2[i]].active = false;
						}
					}
					return closeScreen();
				}
				parent = null;
			}
			if (input.isRepeated(65536)) {
				page = (page - 1 + bounds2.length) % bounds2.length;
			} else if (input.isRepeated(262144)) {
				page = (page + 1) % bounds2.length;
			}
			if (mode == 33 && input.isPressed(1048576)) {
				parent = createTitledMessage(formatLocalized("<0>\n申请参加", gameState.scoreboards[bounds2[page]].title), "是\t否");
				return switchTo(parent);
			}
			if (GameState.isKeyPressed(2)) {
				for (int i = 0; i < buildingIds.length; i++) {
					if (buildingIds[i] > 0) {
						gameState.scoreboards[bounds2[i]].active = false;
					}
				}
				return closeScreen();
			}
			// Key 7 starts the board's secondary event without closing the guidebook.
			if (GameState.isKeyPressed(7)) {
				int index = bounds2[page];
				gameState.startEvent(gameState.scoreboards[index].secondaryGrid, null, null, 0);
			}
		}
		return true;
	}

	// returns the chosen row of choices, or null while nothing is chosen
	private int[] takeSelection() {
		// Also drives drawRows' grow-in: animFrame rises to 3 and stays. Confirm, or 262144 in
		// modes 2, 3 and 4, fixes animFrame at 3 and returns the row; cancel, or 65536 in those
		// modes, sets choice -1, closes, and returns null.
		animFrame++;
		if (animFrame > 3) {
			animFrame = 3;
		}
		display.invalidate();
		if (input.isRepeated(131072)) {
			cursor = (cursor + choices.length - 1) % choices.length;
		}
		if (input.isRepeated(524288)) {
			cursor = (cursor + 1) % choices.length;
		}
		int[] arr = null;
		if (input.isPressed(1048576) || (mode == 2 || mode == 4 || mode == 3) && input.isPressed(262144)) {
			animFrame = 3;
			display.invalidate();
			arr = choices[cursor];
		} else if (GameState.isKeyPressed(2) || (mode == 2 || mode == 4 || mode == 3) && input.isPressed(65536)) {
			choice = -1;
			closeScreen();
		}
		return arr;
	}

	// the upper bits of the request select which value is read
	@Override
	public final int getOption(int request, int arg) {
		// Only the bits above the low 16 select the field, so 0x20005 and 0x20000 both read
		// cursor. Unknown fields are passed on with the low bits already stripped.
		int field = ~0xffff & request;
		int value;
		switch (field) {
		case 131072:
			value = cursor;
			break;
		case 262144:
			value = scrollOffset;
			break;
		case 327680:
			value = activeLayer;
			break;
		default:
			value = super.getOption(field, arg);
			break;
		}
		return value;
	}

    private int messageMode;
    private boolean closing;

    /**
     * Paints this screen: computes the origin, decides whether it shows under the screens above,
     * then dispatches on mode. The finally block resets the origin to (0, 0) even after an early
     * return, so later screens draw from the corner.
     */
    @Override
    public final void draw(ColorUtil canvas) {
        int drawX = originX;
        int drawY = originY;
        // Over the status screen the third itemTable value lowers the window, 13 pixels for most
        // modes.
        if (display.getScreen(0) == gameState.statusInfo) {
            drawY += itemTable[mode][2];
        }
        // center the 240x240 layout on larger displays
        if (MainScene.mainPanel.getWidth() > 240 || MainScene.mainPanel.getHeight() > 240) {
            int baseType = display.getScreen(0).order;
            // Popups over an order-2 base keep their own offset, except mode 43; an order-1 base
            // on a taller panel moves the window 40 down instead of centering it.
            if (baseType != 2 || !isPopupScene() || mode == 43) {
                if (baseType == 1 && MainScene.mainPanel.getHeight() > 240) {
                    drawY += 40;
                } else {
                    drawX += (MainScene.mainPanel.getWidth() - 240) / 2;
                    drawY += (MainScene.mainPanel.getHeight() - 240) / 2;
                }
            }
        }
        Screen topScreen = GameLoop.getInstance().topScreen();
        // The mode-37 list shifts 25 pixels right while its mode-43 sort popup is on top.
        canvas.setOrigin(mode == 37 && topScreen.order == 4 && ((MenuScreen) topScreen).mode == 43 ? drawX + 25 : drawX, drawY);
        try {
            // Nothing is drawn before the first update (closing) or while hoverCount still delays
            // the screen.
            if (!closing && hoverCount <= 0) {
                // a covered screen is only drawn when every menu above it is a popup
                visible: {
                    if (!isPopupScene() && !GameState.isActive(this)) {
                        Screen top = GameLoop.getInstance().topScreen();
                        if (top.order == 4) {
                            MenuScreen topMenu = (MenuScreen) top;
                            // A non-popup MenuScreen of another mode on top hides this one.
                            // Otherwise the stack is walked down from below the top, and drawing
                            // goes on only if this screen is reached through popup MenuScreens
                            // alone; order 4 marks a MenuScreen here.
                            if (!topMenu.isPopupScene() && topMenu.mode != mode) {
                                return;
                            }
                            int index = GameLoop.getInstance().screenCount() - 2;
                            while (true) {
                                if (index < 0) {
                                    break visible;
                                }
                                Screen below = GameLoop.getInstance().getScreen(index);
                                if (below == this) {
                                    break visible;
                                }
                                if (below.order != 4 || !((MenuScreen) below).isPopupScene()) {
                                    break;
                                }
                                index--;
                            }
                        }
                        return;
                    }
                }
                Font font = canvas.getFont();
                // Message box: buttons are centered 65 pixels apart around x 120, so two buttons
                // sit at 88 and 153, and every highlight uses the widest label's width. Mode 8
                // shows the button only after saving, when messageMode is 2.
                if (mode == 1 || mode == 8 || mode == 13) {
                    gameState.drawWindow(canvas, 210, 110, 0, "\u6d88\u606f");
                    gameState.drawInnerBox(canvas, 26, 90, 213, 148);
                    TextBox.drawWrapped(canvas, saveMessage, 26.0F, 105.0F, 187.0F, 32.0F, ColorUtil.rgb(37, 35, 54), 6);
                    if (mode != 8 || messageMode == 2) {
                        float widest = 0.0F;
                        for (int i = 0; i < choices2.length; i++) {
                            float width = font.stringWidth(choices2[i]);
                            if (widest < width) {
                                widest = width;
                            }
                        }
                        float boxWidth = widest + 2.0F;
                        for (int i = 0; i < choices2.length; i++) {
                            int x = 120 - (choices2.length - 1) * 65 / 2 + i * 65;
                            if (i == cursor) {
                                canvas.setColor(ColorUtil.rgb(255, 157, 187));
                                canvas.fillRect(x - boxWidth / 2.0F - 5.0F, 154.0F, 10.0F + boxWidth, 14.0F);
                            }
                            canvas.setColor(ColorUtil.rgb(37, 35, 54));
                            canvas.drawString(choices2[i], x, 155.0F, 2);
                            // A single button uses spawnAtOrigin() instead of a tagged area;
                            // several buttons each get an area tagged with the cursor field.
                            if (choices2.length == 1) {
                                EffectLayer.spawnAtOrigin();
                            } else {
                                EffectLayer.spawnEffect(canvas, 2, (int) (x - boxWidth / 2.0F - 5.0F), 154, (int) (10.0F + boxWidth), 14, 0x20000 | i);
                            }
                        }
                    }
                } else if (mode == 2) {
                    if (isInteractive()) {
                        int hintRow = -1;
                        // Mode 2 shows a bar beside the row with label id 15 for the running crop
                        // (state 2) with the least time left, with its name and percent.
                        for (int i = 0; i < choices.length; i++) {
                            hintRow = choices[i][0] == 15 ? i : hintRow;
                        }
                        int barX;
                        if (MainScene.mainPanel.getWidth() > 240) {
                            barX = 85 + 5;
                        } else {
                            barX = 85;
                        }
                        int barWidth = GameState.minInt(161, MainScene.mainPanel.getWidth() - barX - 8);
                        if (hintRow != -1) {
                            int minRemaining = Integer.MAX_VALUE;
                            int teamIndex = -1;
                            for (int i = 0; i < gameState.crops.length; i++) {
                                if (gameState.crops[i].state == 2) {
                                    int remaining = gameState.crops[i].growSeconds - gameState.crops[i].progress;
                                    if (remaining < minRemaining) {
                                        minRemaining = remaining;
                                        teamIndex = i;
                                    }
                                }
                            }
                            if (teamIndex != -1) {
                                int rowY = hintRow * 25 + 5 + 3;
                                GameState.drawStretched(canvas, barX, rowY - 4, gameState.sprites.frames[49], 0, barWidth, -1);
                                gameState.drawCategoryIcon(canvas, barX + 2, rowY - 2, gameState.crops[teamIndex].category);
                                canvas.setColor(ColorUtil.rgb(255, 255, 255));
                                canvas.drawString(TextStyle.parse("10,,+1"),
                                        new StringBuilder(String.valueOf(gameState.crops[teamIndex].name)).append(" ")
                                        .append(gameState.crops[teamIndex].progress * 100 / gameState.crops[teamIndex].growSeconds).append("%").toString(),
                                        barX + 18 + (barWidth - 18) / 2, rowY, 2);
                            }
                        }
                    }
                    drawRows(canvas, 0);
                    if (isInteractive()) {
                        // Bottom info band on the overlay: active units (state 1 with a target
                        // tile), objects whose linked unit is in state 0, computeTotal(), and,
                        // with bit 8 of ints[6], a second band for the current scoreboard.
                        // Positions scale by (band width - 2 * margin) / 240.
                        int margin = MainScene.mainPanel.getHudOffset();
                        int infoX = 0 - originX;
                        int infoY = MainScene.mainPanel.getHeight() - originY - 3;
                        int bandWidth = GameState.maxInt(MainScene.mainPanel.getWidth(), margin * 2 + 240);
                        if (app.currentOrientation() == 2) {
                            infoX += margin;
                        }
                        ColorUtil overlay = gameState.overlay(canvas);
                        GameState.drawStretched(overlay, infoX, infoY, gameState.sprites.frames[12], 0, bandWidth - margin * 2, -1);
                        double scale = (bandWidth - margin * 2) / 240.0;
                        int activeUnits = 0;
                        for (int i = 0; i < gameState.units.size(); i++) {
                            Unit unit = (Unit) gameState.units.elementAt(i);
                            activeUnits = unit.state == 1 && unit.targetTile != null ? activeUnits + 1 : activeUnits;
                        }
                        int freeTiles = 0;
                        for (int i = 0; i < gameState.mapData.objects.size(); i++) {
                            if (((Tile2) gameState.mapData.objects.elementAt(i)).linkedUnit == null) continue;
                            freeTiles = ((Tile2) gameState.mapData.objects.elementAt(i)).linkedUnit.state == 0 ? freeTiles + 1 : freeTiles;
                        }
                        int rowY = infoY - 17;
                        int unitX = infoX + (int) (65.0 * scale);
                        gameState.sprites.draw(overlay, unitX - 56, rowY + 2, 80);
                        gameState.drawNumber(overlay, 11, String.valueOf(activeUnits), unitX - 13, rowY + 4, 0, 4);
                        gameState.sprites.draw(overlay, unitX - 10, rowY + 6, 56);
                        int tileX = infoX + (int) (125.0 * scale);
                        gameState.sprites.draw(overlay, tileX - 52, rowY + 1, 15, 13);
                        gameState.drawNumber(overlay, 11, String.valueOf(freeTiles), tileX - 13, rowY + 4, 0, 4);
                        gameState.sprites.draw(overlay, tileX - 10, rowY + 6, 79);
                        gameState.sprites.draw(overlay, (int) (152.0 * scale) + infoX - (Localizer.isJapanese() ? 0 : 3), rowY + 3, 81);
                        gameState.drawNumber(overlay, 82, String.valueOf(gameState.computeTotal()), (int) (240.0 * scale) + infoX - 6, rowY + 2, 0, 4);
                        if (BitOps.hasBits(gameState.gameData.ints[6], 8)) {
                            GameState.drawStretched(overlay, infoX, rowY, gameState.sprites.frames[12], 0, bandWidth - margin * 2, -1);
                            rowY -= 13;
                            int contestIndex = gameState.getCurrentScoreboard();
                            Scoreboard contest = gameState.scoreboards[contestIndex];
                            overlay.setColor(ColorUtil.rgb(255, 255, 255));
                            overlay.drawStyledText(TextStyle.parse("10,,+1"), formatLocalized("<0> \u6295\u7968\u4e2d", contest.title), (int) (5.0 * scale) + infoX, rowY);
                            // The vote total shows except in month ints[38] and the month before
                            // it, which wraps from 0 to 11; those months show a note in grey
                            // instead.
                            if (gameState.gameData.ints[1] != gameState.gameData.ints[38] && gameState.gameData.ints[1] != (gameState.gameData.ints[38] - 1 + 12) % 12) {
                                gameState.sprites.draw(overlay, (int) (160.0 * scale) + infoX, rowY - 4, 88, animTick / 14 % 3);
                                gameState.drawNumber(overlay, 31, String.valueOf(contest.totalScore), (int) (234.0 * scale) + infoX, rowY + 3, 0, 4);
                            } else {
                                String voteMsg = gameState.gameData.ints[1] == gameState.gameData.ints[38] ? "\u672c\u6708\u53d1\u5e03"
                                        : "\u4e0b\u6708\u53d1\u5e03";
                                overlay.setColor(ColorUtil.rgb(128, 128, 128));
                                overlay.drawString(TextStyle.parse("10,,+1"), voteMsg, infoX + (int) (216.0 * scale), rowY, 4);
                            }
                        }
                        gameState.flushOverlay(overlay, MainScene.mainPanel.getHeight() - rowY + 10);
                    }
                    EffectLayer.spawnDefault(GestureConfig.createWithMode(2));
                } else if (mode == 3) {
                    drawRows(canvas, 1);
                    EffectLayer.spawnDefault(GestureConfig.createWithMode(2));
                } else if (mode == 4) {
                    drawRows(canvas, 1);
                    EffectLayer.spawnDefault(GestureConfig.createWithMode(2));
                } else if (mode == 14) {
                    drawRows(canvas, 1);
                    EffectLayer.spawnDefault(GestureConfig.createWithMode(2));
                } else if (mode == 43) {
                    drawRows(canvas, 2);
                    EffectLayer.spawnDefault(GestureConfig.createWithMode(2));
                } else if (mode == 0) {
                    // The speaker is guestTypes[kind]; a portrait of -1 draws the full character
                    // instead of the face animation, and the next-marker shows once the panel's
                    // text is complete.
                    ItemData item = gameState.guestTypes[kind];
                    gameState.drawWindow(canvas, 204, 132, 0, "\u4f1a\u8bdd\u7a97\u53e3");
                    gameState.drawInnerBox(canvas, 26, 81, 213, 158);
                    gameState.sprites.frames[7].draw(canvas, 170.0F, 155.0F, gameState.sprites.palette);
                    panel.draw(canvas, 36.0F, 90.0F);
                    if (panel.isComplete()) {
                        gameState.sprites.frames[8].draw(canvas, 201.0F, 151.0F, gameState.sprites.palette);
                    }
                    canvas.setColor(ColorUtil.rgb(28, 61, 25));
                    canvas.drawString(item.name, 104.0F, 166.0F, 2);
                    if (item.portrait == -1) {
                        gameState.drawCharacter(canvas, 186, 179, 2, 0, item);
                    } else {
                        gameState.drawCharacter(canvas, 186, 179, 0, animTick % gameState.faceSprites.frames[0].frameCount(), item.portrait);
                    }
                    EffectLayer.spawnAtOrigin();
                } else if (mode == 5) {
                    // Event slideshow: the figures of images 0 and 1 bounce by table, each table
                    // step lasting two counter steps and the last value held after the end; the
                    // text reveal matches the discovery windows.
                    if (GameState.isActive(this)) {
                        gameState.drawWindow(canvas, 200, 170, 0, "\u4e8b\u4ef6");
                        gameState.drawInnerBox(canvas, 26, 54, 212, 199);
                        int eventId = eventIds[page];
                        eventAnims[eventId].frames[0].draw(canvas, 29.0F, 58.0F, eventAnims[eventId].palette, animFrame2);
                        animFrame2 = (animFrame2 + 1) % eventAnims[eventId].frames[0].frameCount();
                        animFrame++;
                        int textHeight = animFrame * 3;
                        canvas.setClip(28.0F, 146.0F, 182.0F, textHeight >= 49 ? 49 : textHeight);
                        TextBox.drawWrapped(canvas, names[page], 28.0F, 146.0F, 182.0F, 44.0F,
                                ColorUtil.rgb(37, 35, 54), 4);
                        canvas.setClip(30.0F, 59.0F, 178.0F, 79.0F);
                        if (eventId == 0 || eventId == 1) {
                            // vertical bounce offsets per animation step
                            int[] bounce;
                            if (eventId == 0) {
                                bounce = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0};
                            } else {
                                bounce = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3};
                            }
                            for (int i = 0; i < counters.length; i++) {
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
                                sprite.draw(canvas, i * 46 + 74, offset, eventAnims[eventId].palette, i);
                                counters[i]++;
                            }
                        }
                        canvas.resetClip();
                        if (animFrame >= 17) {
                            gameState.sprites.frames[8].draw(canvas, 203.0F, 201.0F, gameState.sprites.palette);
                        }
                        EffectLayer.spawnAtOrigin();
                    }
                } else if (mode == 6) {
                    // Settings: each choice area carries packBits(option code, value) for the
                    // value to set. Rows 2 and 3 instead get minus and plus areas and a six-step
                    // slider. Row 1's first choice is grey and has no area while
                    // graphicsCache.ints[11] is 0, and update() refuses changes to that row then.
                    int[] coords = layoutText(canvas, 210, 210, "\u8bbe\u7f6e", 4, 4, 39, 80, 4);
                    int labelLeft = coords[7] + 10;
                    int rowY = coords[4] + 10;
                    int tabLeft = labelLeft + 65;
                    int valLeft = coords[5] - 15;
                    int row = 0;
                    while (row < 6) {
                        // When Localizer.isJapanese() is true the highlight width follows the
                        // label length; otherwise it is 56.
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
                            if (Localizer.isJapanese()) {
                                len += 2;
                                canvas.fillRect(labelLeft - 1, rowY - 1, len, 14.0F);
                            } else {
                                canvas.fillRect(labelLeft - 1, rowY - 1, 56.0F, 14.0F);
                            }
                        }
                        int areaLeft = labelLeft + 30;
                        EffectLayer.spawnEffect(canvas, 6, -120, rowY - 6, areaLeft + 120, 24, 0x20000 | row);
                        canvas.setRgb(30, 30, 30);
                        canvas.drawText(buttonLabels[row], (float) labelLeft, (float) rowY);
                        // Shown index: the stored value, flipped for toggle rows; row 5 highlights
                        // the first choice for -1 and the second for any other value.
                        int selected = getOption(colorCodes[row], 0);
                        if (optionToggles[row]) {
                            selected++;
                            selected %= 2;
                        }
                        if (row != 2 && row != 3) {
                            for (int j = 0; j < optionLabels[row].length; j++) {
                                int[] opt = gameState.layoutColumn(tabLeft, valLeft, 2, j, 2);
                                boolean highlighted = false;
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
                                if (row == 1 && j == 0 && gameState.graphicsCache.ints[11] == 0) {
                                    canvas.setRgb(128, 128, 128);
                                }
                                canvas.drawString(optionLabels[row][j], opt[0] + (opt[1] - opt[0]) / 2, rowY, 2);
                                if (row != 1 || j != 0 || gameState.graphicsCache.ints[11] != 0) {
                                    int active;
                                    if (row == 5) {
                                        if (j == 0) {
                                            active = -1;
                                        } else {
                                            // Row 5's second choice stores the current
                                            // orientation, the first stores -1.
                                            active = this.app.currentOrientation();
                                        }
                                    } else if (optionToggles[row]) {
                                        active = (j + 1) % 2;
                                    } else {
                                        active = j;
                                    }
                                    if (j == 0) {
                                        EffectLayer.spawnEffect(canvas, 6, areaLeft, rowY - 6, opt[1] + 2 - areaLeft, 24, packBits(colorCodes[row], active),
                                                new GestureConfig().withSteps(0x20000 | row));
                                    } else {
                                        EffectLayer.spawnEffect(canvas, 6, opt[0] - 2, rowY - 6, 240, 24, packBits(colorCodes[row], active),
                                                new GestureConfig().withSteps(0x20000 | row));
                                    }
                                }
                            }
                            gameState.sprites.draw(canvas, tabLeft - 7 - animTick % 20 / 5, rowY + 4, 9, 3);
                            gameState.sprites.draw(canvas, valLeft + 0 + animTick % 20 / 5, rowY + 4, 9, 1);
                        } else {
                            canvas.setColor(ColorUtil.rgb(30, 30, 30));
                            canvas.drawNumber((long) selected, (float) (tabLeft - 12), (float) rowY);
                            EffectLayer.spawnEffect(canvas, 21, areaLeft, rowY - 6, tabLeft + 20 - areaLeft, 24, 0x20000 | row,
                                    new GestureConfig().withSteps(65552));
                            EffectLayer.spawnEffect(canvas, 20, valLeft - 20, rowY - 6, 240, 24, 0x20000 | row,
                                    new GestureConfig().withSteps(65554));
                            int optionKey = colorCodes[row];
                            GestureConfig slider = new GestureConfig();
                            slider.bounds = new int[]{tabLeft + 25, 0, valLeft - tabLeft - 50, 0, 6, 0};
                            slider.mode = 0;
                            slider.mode = 4;
                            EffectLayer.spawnEffect(canvas, 19, tabLeft + 25, rowY - 6, valLeft - tabLeft - 50, 24, optionKey, slider.withSteps(0x20000 | row));
                        }
                        row++;
                        rowY += 24;
                    }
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
                } else if (mode == 7) {
                    int nl;
                    if (!Localizer.isJapanese()) {
                        nl = 40;
                    } else {
                        nl = 0;
                    }
                    // When Localizer.isJapanese() is false the help window is 40 pixels wider; the
                    // last page draws a fixed picture instead of the panel.
                    gameState.drawWindow(canvas, nl + 180, 180, 0, "\u6e38\u620f\u8bf4\u660e " + (page + 1) + "/" + gameState.helpPages.length);
                    EffectLayer.spawnPlacedEffect(canvas, 44 - animFrame % 20 / 5 - nl / 2, 37, gameState.sprites.frames[9], 3, 16);
                    int arrowX = animFrame % 20 / 5 + 193;
                    EffectLayer.spawnPlacedEffect(canvas, nl / 2 + arrowX, 37, gameState.sprites.frames[9], 1, 18);
                    gameState.drawInnerBox(canvas, 37 - nl / 2, 55, nl / 2 + 203, 202);
                    if (page == gameState.helpPages.length - 1) {
                        canvas.setColor(ColorUtil.rgb(30, 30, 30));
                        canvas.drawString("\u5173\u4e8e\u672c\u6e38\u620f", 120.0F, 70.0F, 2);
                        gameState.drawBuilding(canvas, gameState.facilityTypes[69], 90, 120);
                        gameState.drawCharacterPose(canvas, 120, 130, 6, gameState.guestTypes[57], 16);
                        gameState.iconSprite.draw(canvas, 120.0F, 121.0F, 11);
                        gameState.drawLogo(canvas, 120, 110, 11, 0);
                        gameState.sprites.draw(canvas, 70.0F, 140.0F, 87, animTick / 2 % 2 + 1);
                        gameState.sprites.draw(canvas, 170.0F, 140.0F, 87, animTick / 12 % 2 + 6);
                        canvas.drawString("\u6696\u6696\u6e29\u6cc9\u4e61", 120.0F, 162.0F, 2);
                        canvas.drawString("(C)Example Studio", 120.0F, 178.0F, 2);
                    } else {
                        panel.draw(canvas, 48 - nl / 2, 70.0F);
                    }
                    EffectLayer.spawnForSource(GestureConfig.createWithMode(2));
                } else if (mode == 9) {
                    // panel.drawFrom starts page * 108 pixels down, six 18-pixel lines per page as
                    // computed in createSummary.
                    gameState.drawWindow(canvas, 180, 180, 0, "\u6696\u6696\u671f\u520a " + (page + 1) + "/" + dayCount);
                    if (dayCount > 1) {
                        EffectLayer.spawnPlacedEffect(canvas, 44 - animFrame % 20 / 5, 37, gameState.sprites.frames[9], 3, 16);
                        EffectLayer.spawnPlacedEffect(canvas, animFrame % 20 / 5 + 193, 37, gameState.sprites.frames[9], 1, 18);
                    }
                    canvas.setColor(ColorUtil.rgb(30, 30, 30));
                    String date = format("<0>\u6708 <1>\u5468",
                            new StringBuilder(String.valueOf(gameState.gameData.ints[1] + 1)).append("\t")
                            .append(gameState.gameData.ints[2] + 1).toString());
                    canvas.drawString(TextStyle.parse("10,+3,+5"), date, 165.0F, 57.0F, 4);
                    gameState.drawInnerBox(canvas, 37, 73, 203, 202);
                    gameState.sprites.frames[17].draw(canvas, 40.0F, 72.0F, gameState.sprites.palette, 0);
                    gameState.sprites.frames[17].draw(canvas, 200.0F, 72.0F, gameState.sprites.palette, 1);
                    panel.drawFrom(canvas, 47.0F, 85.0F, page * 18 * 6);
                    EffectLayer.spawnForSource(GestureConfig.createWithMode(2));
                } else if (mode == 11) {
                    // Rows of the current page are drawn up to the cursor; the page's last row is
                    // the centered sum, and the next button shows once the cursor passes it.
                    // (char) (page + 65) labels the pages A and B.
                    gameState.drawWindow(canvas, 228, 166, 11, "\u901a\u5173\u5f97\u70b9");
                    gameState.drawInnerBox(canvas, 13, 85, 223, 195);
                    canvas.setColor(ColorUtil.rgb(30, 30, 30));
                    canvas.drawString(new StringBuilder(String.valueOf(Localizer.localizeText("\u901a\u5173\u5f97\u70b9\u8ba1\u7b97")))
                            .append(" ").append((char) (page + 65)).toString(), 120.0F, 70.0F, 2);
                    int yi = 0;
                    int j = 0;
                    if (page > 0) {
                        j = levelEnds[page - 1];
                    }
                    for (; j <= cursor && j < levelEnds[page]; j++) {
                        if (j == levelEnds[page] - 1) {
                            canvas.setColor(ColorUtil.rgb(30, 30, 30));
                            canvas.drawString(captions[j], 120.0F, 198.0F, 2);
                            break;
                        }
                        canvas.setColor(ColorUtil.rgb(60, 100, 200));
                        canvas.drawText(captions[j], 26.0F, (float) (yi * 16 + 94));
                        if (categories[j] == 2) {
                            yi++;
                        }
                        // Rows 8 and 9 also print the record holders' names from strings[4] and
                        // strings[5].
                        if (j == 8) {
                            canvas.setColor(ColorUtil.rgb(0, 0, 60));
                            canvas.drawText(gameState.gameData.strings[4], 38.0F, (float) (yi * 16 + 94));
                        }
                        if (j == 9) {
                            canvas.setColor(ColorUtil.rgb(0, 0, 60));
                            canvas.drawText(gameState.gameData.strings[5], 38.0F, (float) (yi * 16 + 94));
                        }
                        canvas.setColor(ColorUtil.rgb(0, 0, 60));
                        canvas.drawString(format("= + <0>P", GameState.formatNumber(currentValues[j])), 214.0F, yi * 16 + 94, 4);
                        yi++;
                    }
                    if (cursor == levelEnds[page]) {
                        drawButton(canvas, "\u4e0b\u4e00\u6b65", 223, 198, 4, 1, false);
                        EffectLayer.spawnAtOrigin();
                    }
                } else if (mode == 15) {
                    // Build menu: three tabs and a grid of two columns and three rows starting at
                    // scrollOffset * 2, all scaling in as animFrame reaches 3.
                    animFrame++;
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
                        int scale = animFrame * 1000 / 3;
                        int tabX = i * 53 + 40;
                        GameState.drawScaled(canvas, tabX, 30, gameState.sprites.frames[4], gameState.sprites.palette, 0, scale, scale);
                        if (i == activeLayer) {
                            GameState.drawScaled(canvas, tabX, 30, gameState.sprites.frames[4], gameState.sprites.palette, 1, scale, scale);
                            canvas.setColor(ColorUtil.rgb(0, 0, 0));
                        } else {
                            canvas.setColor(ColorUtil.rgb(102, 102, 102));
                        }
                        canvas.drawString(scNavigation[i], tabX + 26 + 1, 34.0F, 2);
                        boolean hasNew = false;
                        for (int b = 0; b < gameState.facilityTypes.length; b++) {
                            if (gameState.facilityTypes[b] != null && gameState.facilityTypes[b].dirty && gameState.facilityTypes[b].category == tabCategories[i]) {
                                hasNew = true;
                                break;
                            }
                        }
                        if (hasNew) {
                            Sprite sprites = gameState.sprites;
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
                        if (cursor == scrollOffset * 2 + i) {
                            gameState.sprites.draw(canvas, ni * 78 + 43 - 1, no * 54 + 53 - 1, 43);
                        }
                        EffectLayer.spawnEffect(canvas, 11, ni * 78 + 40, no * 54 + 50, animFrame * 79 / 3, animFrame * 56 / 3,
                                scrollOffset * 2 + i | 0x20000,
                                GestureConfig.createWithMode(16).withRegion(ni == 0 ? 10 : 0, 0, 0, 0));
                        canvas.setColor(ColorUtil.rgb(41, 43, 83));
                        int pos = scrollOffset * 2 + i;
                        if (pos < groupedIndices[activeLayer].length) {
                            canvas.setClip((float) (ni * 78 + 43), (float) (i / 2 * 54 + 53),
                                    (float) (animFrame * 73 / 3), (float) (animFrame * 50 / 3));
                            int px = ni * 78 + 43 + 9 - 2;
                            int py = no * 54 + 53 + 44 - 2 - 25;
                            int[] entry = groupedIndices[activeLayer][pos];
                            if (entry[0] == -1) {
                                gameState.iconSprite.frames[2].draw(canvas, px, py, gameState.iconSprite.palette);
                            } else {
                                Stage bs = gameState.facilityTypes[entry[1]];
                                int drawOffX = bs.getMaxWidth() - 1;
                                int drawOffY = bs.getMaxHeight() - 1;
                                // Same centering as drawBuildingDetail plus a vertical shift of
                                // (width + height) * 15 / 4; types 65 and 66 move 30 more pixels
                                // left.
                                int stageX = px - (-drawOffX + drawOffY) * 30 / 2;
                                int stageY = py - (-drawOffX - drawOffY) * 15 / 4;
                                if (bs.index == 66 || bs.index == 65) {
                                    stageX -= 30;
                                }
                                gameState.drawBuilding(canvas, bs, stageX, stageY);
                                if (gameState.facilityTypes[bs.index].dirty) {
                                    gameState.sprites.draw(canvas, ni * 78 + 43 + 2, i / 2 * 54 + 53 + 3, 45);
                                }
                                // Types with flag 64 show their remaining build limit, entry[0].
                                if (bs.hasFlag(64)) {
                                    int countY = i / 2 * 54 + 49 + 4;
                                    gameState.drawNumber(canvas, 71, ":" + entry[0], ni * 78 + 43 + 73 - 2, countY + 3, 2, 4);
                                }
                            }
                            canvas.resetClip();
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        EffectLayer.spawnEffect(canvas, 3, i * 53 + 40, 30, 54, 20, 0x50000 | i,
                                new GestureConfig().withRegion(0, 0, 30, 0));
                    }
                    // The scroll effect covers (entries + 1) / 2 rows with three visible.
                    EffectLayer.spawnEffect(canvas, 14, 197, 51, 3, 163, 262144,
                            GestureConfig.createWithData(new int[]{(groupedIndices[activeLayer].length + 1) / 2, 3, 131072}));
                    EffectLayer.spawnPlacedEffect(canvas, 18, 48 - animTick % 20 / 5 - 5, 39, gameState.sprites.frames[9], 3, 16,
                            new GestureConfig().withRegion(20, 5, 20, 5));
                    EffectLayer.spawnPlacedEffect(canvas, 18, animTick % 20 / 5 + 192, 39, gameState.sprites.frames[9], 1, 18,
                            new GestureConfig().withRegion(5, 20, 20, 5));
                    // The selection arrow cell is the cursor relative to the first visible cell.
                    int selx = (cursor - scrollOffset * 2) % 2;
                    int sely = (cursor - scrollOffset * 2) / 2;
                    gameState.sprites.frames[0].draw(canvas, selx * 78 + 109, sely * 54 + 80 - 2, gameState.sprites.palette);
                    // The price band is drawn from the corner with the origin reset, at the bottom
                    // of the main panel.
                    canvas.setOrigin(0, 0);
                    int barX;
                    if (app.currentOrientation() == 2) {
                        barX = MainScene.mainPanel.getHudOffset() + 0;
                    } else {
                        barX = 0;
                    }
                    int bandWidth = GameState.maxInt(MainScene.mainPanel.getWidth(), MainScene.mainPanel.getHudOffset() * 2 + 240);
                    ColorUtil overlay = gameState.overlay(canvas);
                    GameState.drawStretched(overlay, barX, MainScene.mainPanel.getHeight() - 22 - itemTable[mode][2], gameState.sprites.frames[39], 0, bandWidth - MainScene.mainPanel.getHudOffset() * 2, -1);
                    if (cursor < groupedIndices[activeLayer].length) {
                        int[] entry = groupedIndices[activeLayer][cursor];
                        String name;
                        int price;
                        if (entry[0] == -1) {
                            name = "\u62c6\u9664";
                            price = -1;
                        } else {
                            Stage bs = gameState.facilityTypes[entry[1]];
                            name = bs.title;
                            price = bs.startCoins;
                        }
                        overlay.setColor(ColorUtil.rgb(255, 255, 255));
                        barX += 8;
                        overlay.drawText(name, (float) barX, (float) (MainScene.mainPanel.getHeight() - 17 + 1 - itemTable[mode][2]));
                        if (price != -1) {
                            int priceY = MainScene.mainPanel.getHeight() - 17 + 1;
                            overlay.setColor(ColorUtil.rgb(255, 255, 255));
                            if (price > gameState.gameData.longs[0]) {
                                overlay.setColor(ColorUtil.rgb(200, 0, 0));
                            }
                            overlay.drawString(formatMoney("\u5143", (long) price), bandWidth - MainScene.mainPanel.getHudOffset() - 8, priceY - itemTable[mode][2], 4);
                        }
                    }
                    gameState.flushOverlay(overlay, 30);
                } else if (mode != 10 && mode != 12) {
                    drawDetail(canvas);
                }
            }
        } finally {
            canvas.setOrigin(0, 0);
        }
    }

    /**
     * Popup list modes 2, 3, 4, 14 and 43; draw() keeps screens below them visible.
     */
    public final boolean isPopupScene() {
        return mode == 2 || mode == 4 || mode == 14 || mode == 3 || mode == 43;
    }

    @Override
    public final boolean acceptsEvent(GestureEvent evt) {
        GestureTarget target = evt.target;
        boolean forward;
        if (mode == 15) {
            int dir;
            switch (target.id) {
                case 3:
                    if ((target.targetId & ~0xffff) == 327680) {
                        if (evt.action != 1 && evt.action != 2) {
                            dir = 0;
                        } else {
                            dir = (target.targetId & 0xffff) - this.activeLayer;
                        }
                        forward = false;
                        break;
                    }
                    dir = 0;
                    forward = true;
                    break;
                case 18:
                    if (evt.action == 5) {
                        Effect ex = EffectLayer.getInstance().createTimedEffect(0, target.x, target.y, target.targetId == 16 ? 2 : 3, target);
                        if (target.targetId == 16) {
                            ex.velocityX = -10.0F;
                            dir = -1;
                        } else {
                            ex.velocityX = 10.0F;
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
                // Wraps over three tabs: tab 0 with direction -1 gives (-1 + 0 + 3) % 3 = 2.
                this.activeLayer = (dir + this.activeLayer + 3) % 3;
                maxRow = (groupedIndices[this.activeLayer].length + 1) / 2 - 1;
                scrollOffset = 0;
                cursor = 0;
                if (previousLayer != this.activeLayer) {
                    if (cursor < groupedIndices[this.activeLayer].length && groupedIndices[this.activeLayer][cursor][0] != -1
                            && gameState.facilityTypes[groupedIndices[this.activeLayer][cursor][1]].hasFlag(32)) {
                        setTitles(GameState.labelTexts[10], GameState.labelTexts[itemTable[mode][1]]);
                    } else {
                        setTitles(GameState.labelTexts[itemTable[mode][0]], GameState.labelTexts[itemTable[mode][1]]);
                    }
                }
                GestureTarget sc = EffectLayer.getInstance().findItemAt(3, 0x50000 | this.activeLayer);
                if (sc != null) {
                    EffectLayer.getInstance().createTimedEffect(1, sc.x, sc.y, -1, sc);
                }
            }
        } else {
            forward = true;
        }
        return forward;
    }

    @Override
    public final void setOption(int index, int val) {
        // Mirror of getOption: the upper bits choose cursor, scrollOffset or activeLayer, and any
        // other code is passed up with the low bits cleared.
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
                super.setOption(group, val);
                break;
        }
    }

    private int currentRow;

    @Override
    public final boolean load() {
        super.load();
        currentRow = -1;
        animFrame = 0;

        Vector list = new Vector();
        // mode must be a valid row of itemTable, because this lookup runs before any branch.
        int titleId = itemTable[mode][0];
        int bodyId = itemTable[mode][1];
        String name = GameState.labelTexts[titleId];
        String info = GameState.labelTexts[bodyId];
        setTitles(name, info);

        // Main menu rows: 14 and 15 appear only while bits 2 and 4 of ints[6] are set; choices is
        // cleared first, so reloading does not duplicate rows.
        if (mode == 2) {
            choices = null;

            addEntry(9);
            addEntry(13);
            if (BitOps.hasBits(gameState.gameData.ints[6], 2)) {
                addEntry(14);
            }
            if (BitOps.hasBits(gameState.gameData.ints[6], 4)) {
                addEntry(15);
            }
            addEntry(10);
            addEntry(0);

        } else if (mode == 4) {
            addEntry(1);
            addEntry(2);
            addEntry(3);
            addEntry(4);
            addEntry(17);
            addEntry(5);

        } else if (mode == 3) {
            addEntry(19);
            addEntry(20);
            addEntry(11);
            addEntry(21);

            // The guidebook row appears only while bit 8 of ints[6] is set.
            if (BitOps.hasBits(gameState.gameData.ints[6], 8)) {
                addEntry(18);
            }

        } else if (mode == 7) {
            // The help text box is narrower with 6 columns when Localizer.isJapanese() is true,
            // and wider with 8 columns and padding 10 otherwise.
            panel = new TextBox((byte) 0);
            if (Localizer.isJapanese()) {
                panel.setSize(146.0F, 124F);
                panel.setColumns(6);
            } else {
                panel.setSize(186.0F, 124F);
                panel.setColumns(8);
                panel.setPadding(10);
            }
            panel.setColor(ColorUtil.rgb(30, 30, 30));
            panel.setText(gameState.helpPages[page]);
            panel.measure();

        } else if (mode == 8) {
            setInfo("\u6e38\u620f\u4fdd\u5b58\u4e2d", "");

        } else if (mode == 9) {
            // nothing to prepare

        } else if (mode == 11) {
            // Raw values: 0 money, 1 discovered combinations, 2 finished plans from index 1, 3
            // available guest types of nonzero kind, 4 visitors from ints[22], 6 computeTotal(), 7
            // trophies, 8 and 9 records from ints[33] and ints[34]; rows 5 and 10 become sums.
            // Example: 600,000 money gives 1200 points.
            long[] values = new long[11];
            captions = new String[11];
            maxValues = new long[11];
            currentValues = new long[11];

            values[0] = gameState.gameData.longs[0];

            for (int i = 0; i < gameState.companyList.length; i++) {
                if (gameState.companyList[i].selectedIndex == 1) {
                    values[1]++;
                }
            }
            for (int i = 1; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 3) {
                    values[2]++;
                }
            }
            for (int i = 0; i < gameState.guestTypes.length; i++) {
                ItemData utype = gameState.guestTypes[i];
                if (utype.kind != 0 && utype.isAvailable()) {
                    values[3]++;
                }
            }

            values[4] = gameState.gameData.ints[22];
            values[6] = gameState.computeTotal();

            for (int i = 0; i < gameState.badges.length; i++) {
                if (gameState.badges[i].obtained) {
                    values[7]++;
                }
            }

            values[8] = gameState.gameData.ints[33];
            values[9] = gameState.gameData.ints[34];

            for (int i = 0; i < values.length; i++) {
                maxValues[i] = values[i] * thresholds[i];
            }

            maxValues[0] /= 500L;

            for (int i = 0; i < levelEnds[0] - 2; i++) {
                values[5] += maxValues[i];
            }
            maxValues[5] = values[5];

            for (int i = 0; i < levelEnds[1] - 2; i++) {
                values[10] += maxValues[i];
            }
            maxValues[10] = values[10];

            // Build the caption for each statistic; the first one is shown as money
            for (int i = 0; i < maxValues.length; i++) {
                if (i == 0) {
                    captions[i] = StringUtils.replaceAll(Localizer.localizeText(labelKeys[i]), "<0>",
                            formatMoney("\u5143", values[i]));
                } else {
                    captions[i] = StringUtils.replaceAll(Localizer.localizeText(labelKeys[i]), "<0>",
                            GameState.formatNumber(values[i]));
                }
            }

        } else if (mode == 5) {
            // Slideshow images load one at a time into six slots, starting with page 0.
            eventAnims = new Sprite[6];
            loadImage(0);

        } else if (mode == 14) {
            addEntry(6);
            addEntry(7);
            addEntry(8);
        }
        // Buildable types (status 1, with members) go into their category's group, a negative
        // category counting as 0, sorted by sortKey and stored as {buildLimits entry, type index}.
        if (mode == 15) {
            Vector[] vArray = new Vector[3];

            for (int i = 0; i < vArray.length; i++) {
                vArray[i] = new Vector();
            }

            for (int i = 0; i < gameState.facilityTypes.length; i++) {
                if (gameState.facilityTypes[i] != null && gameState.facilityTypes[i].status == 1) {
                    Stage room = gameState.facilityTypes[i];
                    if (room.members.length != 0) {
                        int type = GameState.maxInt(room.category, 0);
                        vArray[type].addElement(new Integer(i));
                    }
                }
            }
            // Sort each group by sort key
            for (int i = 0; i < vArray.length; i++) {
                Vector deck = vArray[i];
                for (int j = 0; j < deck.size() - 1; j++) {
                    for (int k = deck.size() - 1; k > j; k--) {
                        int x = ((Integer)deck.elementAt(k - 1)).intValue();
                        int y = ((Integer)deck.elementAt(k)).intValue();
                        boolean state1 = gameState.facilityTypes[x].sortKey > gameState.facilityTypes[y].sortKey;
                        if (state1) {
                            Object temp = deck.elementAt(k);
                            deck.setElementAt(deck.elementAt(k - 1), k);
                            deck.setElementAt(temp, k - 1);
                        }
                    }
                }
            }

            groupedIndices = new int[3][][];
            for (int i = 0; i < vArray.length; i++) {
                // The first group keeps one extra leading row
                int specialType = i != 0 ? 0 : 1;
                groupedIndices[i] = new int[vArray[i].size() + specialType][];
                for (int j = 0; j < vArray[i].size(); j++) {
                    int k = ((Integer)vArray[i].elementAt(j)).intValue();
                    groupedIndices[i][j + specialType] = (new int[]{
                        gameState.buildLimits[k], k
                    });
                }

            }
            // The first sorted stage of group 0 moves to row 0, and row 1 becomes the {-1} marker
            // row; with no stage in group 0, row 0 is the marker row.
            int markerRow = GameState.minInt(groupedIndices[0].length - 1, 1);
            groupedIndices[0][0] = groupedIndices[0][markerRow];
            groupedIndices[0][markerRow] = (new int[]{
                -1
            });

            activeLayer = 0;

            // Event 101 fires the first time the build menu loads, while flag 101 is not set.
            if (!gameState.isFlagSet(101)) {
                gameState.triggerEvent(101, null, null);
            }
            return true;
        }
        if (mode == 16) {
            if (cell != null) {
                // If recalcBonuses() returns something, its resolved type replaces the progress
                // stage. When cell is null, background must already be set, because it is read
                // on the next lines.
                background = cell.getStage();

                if (cell.getAnchor() != null) {
                    background = cell.getAnchor().resolveType();
                }
            }

            // For placed event facilities the history list walks the twelve months back from the
            // current one in ints[1]: each month with queued entries adds a {month} header and
            // then its entries. Example: month 2 visits 2, 1, 0, 11 and so on to 3.
            budget = background.status * 100;
            accumulated = 0;

            Tile2 tile = null;
            if (cell != null) {
                tile = cell.getObject();
            }
            if (tile != null && background.hasFlag(32768)) {
                setTitles(GameState.labelTexts[9], GameState.labelTexts[bodyId]);

                items = new Vector();

                int zone = gameState.gameData.ints[1];

                // Walk the twelve slots backwards from the current one
                for (int k = 0; k < 12; k++) {
                    int j = (zone - k + 12) % 12;

                    if (tile.unitQueues[j].size() != 0) {
                        items.addElement(new int[]{
                            j
                        });

                        for (int m = 0; m < tile.unitQueues[j].size(); m++) {
                            items.addElement(tile.unitQueues[j].elementAt(m));
                        }
                    }
                }

            }
            // Width-2 types get seven skill rows mapped to characterTypes 0 to 6, -1 where fewer
            // types exist.
            if (background.width == 2) {
                buildingIds = new int[7];

                int cooked = 0;
                for (int i = 0; i < buildingIds.length; i++) {
                    if (cooked < gameState.characterTypes.length) {
                        buildingIds[i] = cooked;
                    } else {
                        buildingIds[i] = -1;
                    }
                    cooked++;
                }

            }

            // entries[0] is the empty first page; combinations with stock are packed into pages
            // whose ids total at most 7. Example: combinations of 3, 3 and 2 ids give pages {a, b}
            // and {c}. With none, one empty page shows the no-combination text.
            entries = new Vector();
            entries.addElement(new int[0]);

            if (tile != null && tile.hasFlag(32768) && tile.hasFlag(131072)) {
                Vector buildingRow = new Vector();
                int remainingCapacity = 0;

                // Split the stocked rooms into rows of at most seven slots
                for (int i = 0; i < tile.usageCounts.length; i++) {
                    if (tile.usageCounts[i] > 0) {
                        RoomData map = gameState.companyList[i];

                        if (map.ids.length + remainingCapacity > 7) {
                            entries.addElement(GameState.toIntArray(buildingRow));

                            buildingRow.removeAllElements();

                            remainingCapacity = 0;
                        }
                        buildingRow.addElement(new Integer(i));

                        remainingCapacity += map.ids.length;
                    }
                }
                if (buildingRow.size() > 0 || entries.size() == 1) {
                    entries.addElement(GameState.toIntArray(buildingRow));
                }
            }
            // Tabs: without a cell there is no history tab (3), and width-2 types add the spa tab
            // (1).
            if (cell == null) {
                if (background.width == 2) {
                    costs = (new int[]{
                        0, 1, 2, 4
                    });
                } else {
                    costs = (new int[]{
                        0, 2, 4
                    });
                }
            } else if (background.width == 2) {
                costs = (new int[]{
                    0, 1, 2, 3, 4
                });
            } else {
                costs = (new int[]{
                    0, 2, 3, 4
                });
            }
        } else if (mode == 17 || mode == 35 || mode == 41) {
            // The discovery windows load event image 2.
            eventAnims = new Sprite[6];
            eventIds = new int[]{2};
            loadImage(0);
        } else if (mode == 20) {
            if (!gameState.isFlagSet(154)) {
                gameState.triggerEvent(154, null, null);
            }
        } else if (mode == 23) {
            // Row 0 stays the -1 clear row because the sort starts at index 1; the cursor moves to
            // the row of the current guestType.
            for (int i = 0; i < gameState.guestTypes.length; i++) {
                ItemData ut = gameState.guestTypes[i];
                if (ut.isAvailable() && ut.kind == 1) {
                    list.addElement(new Integer(i));
                }
            }
            list.insertElementAt(new Integer(-1), 0);
            bounds2 = GameState.toIntArray(list);
            buildingIds = new int[bounds2.length];

            for (int i = 1; i < bounds2.length - 1; i++) {
                for (int k = bounds2.length - 1; k > i; k--) {
                    if (gameState.guestTypes[bounds2[k - 1]].order > gameState.guestTypes[bounds2[k]].order) {
                        int otmp = bounds2[k];
                        bounds2[k] = bounds2[k - 1];
                        bounds2[k - 1] = otmp;
                    }
                }

            }

            // selectedRow stays unchanged when guestType is not in the list.
            for (int i = 1; i < bounds2.length; i++) {
                if (gameState.guestTypes[bounds2[i]] == guestType) {
                    cursor = i;
                    break;
                }
            }
            scrollToRow(bounds2.length, 5);
            return true;
        } else if (mode == 22) {
            // Shop list: unlocked unitDefs of mode 1 whose stock is not 0; event 119 fires the
            // first time.
            items = new Vector();
            for (int i = 0; i < gameState.unitDefs.length; i++) {
                UnitData unitData = gameState.unitDefs[i];
                if (unitData != null && unitData.isUnlocked() && unitData.mode == 1 && unitData.currentValue != 0) {
                    items.addElement(new Integer(i));
                }
            }

            buildingIds = new int[gameState.unitDefs.length];

            if (!gameState.isFlagSet(119)) {
                gameState.triggerEvent(119, null, null);
            }
            return true;
        } else if (mode == 29) {
            // Order of the investment list: running plans, then those in progress, then available
            // ones.
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 4) {
                    list.addElement(new Integer(i));
                }
            }
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 2) {
                    list.addElement(new Integer(i));
                }
            }
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 1) {
                    list.addElement(new Integer(i));
                }
            }
            bounds2 = GameState.toIntArray(list);
            buildingIds = new int[gameState.crops.length];
            return true;
        } else if (mode == 24) {
            rewards = festival.computeSlots();
        } else if (mode == 25) {
            // Applies font's stage rows {target, amount} for this facility type. Targets: -1 cost,
            // rounded down to tens; -2 popularity; below 1000 an affinity slot capped at 50; 1000
            // to 1999 a skill capped at 3; 2000 to 2999 scenery. Rows with target 0 or more are
            // skipped after the first use here, and each earlier use scales the amount by 75/100
            // unless the item has flag 4. Example: 1000 after two uses gives 562, a cost of 560.
            Tile2 tile = cell.getObject();

            int point = font.indexOfValue(background.index);

            Vector rankChanges = new Vector();
            Vector skillChanges = new Vector();

            int total = 0;

            bounds2 = new int[2];

            if (point != -1) {
                for (int i = 0; i < font.stages[point].length; i++) {
                    int[] sources = font.stages[point][i];
                    int amount = sources[1];

                    if (sources[0] >= 0 && background.buildingFlags[font.index] > 0) {
                        continue;
                    }
                    // Each earlier visit reduces the effect to 75%
                    if (!font.hasFlag(4)) {
                        for (int j = 0; j < background.buildingFlags[font.index]; j++) {
                            amount = (amount * 75) / 100;
                        }
                    }

                    if (sources[0] == -1) {
                        amount = (amount / 10) * 10;
                    }

                    if (sources[0] == -1) {
                        bounds2[0] = amount;

                    } else if (sources[0] == -2) {
                        bounds2[1] = amount;

                    } else if (sources[0] < 1000) {
                        // Slot gains stop at 50; a gain that keeps the same star count (same value
                        // / 5) applies now, the others are queued for the star animation. Example:
                        // 12 + 2 applies, 13 + 4 is queued.
                        int toTip = GameState.minInt(amount, 50 - background.slotCounts[sources[0]]);

                        if (toTip != 0) {
                            int next = background.slotCounts[sources[0]] + toTip;
                            // Apply directly unless a step of five is crossed
                            if (background.slotCounts[sources[0]] / 5 == next / 5) {
                                background.slotCounts[sources[0]] = next;
                            } else {
                                rankChanges.addElement(new int[]{sources[0] % 1000, toTip});
                            }
                        }

                    } else if (sources[0] < 2000) {
                        int skillGain = GameState.minInt(amount, 3 - background.extraData[sources[0] % 1000]);

                        // Unknown skills are queued even with a gain of 0 so they can be
                        // discovered.
                        if (skillGain != 0 || gameState.characterTypes[sources[0] % 1000].handled == 0) {
                            skillChanges.addElement(new int[]{
                                sources[0] % 1000, skillGain
                            });
                        }

                    } else if (sources[0] < 3000) {
                        total = amount;
                    }
                }
            }
            // Gains beyond the limit are reduced to a fifth
            if (bounds2[0] > 0) {
                int spaceAvailable = background.towerLimit + background.hitCount;
                int balance = background.primaryLimit;

                // Example: limit 1000, current 900, gain 300 gives 100 in full plus 200 / 5 = 40,
                // so 140.
                if (spaceAvailable + bounds2[0] > balance) {
                    int excess = GameState.maxInt(balance - spaceAvailable, 0);
                    int adjustment = excess + (bounds2[0] - excess) / 5;

                    bounds2[0] = adjustment;
                }
            }

            // A gain can be at most the current total, so a single use can at most double the cost
            // or popularity.
            bounds2[0] = GameState.minInt(bounds2[0], background.towerLimit + background.hitCount);
            bounds2[1] = GameState.minInt(bounds2[1], background.upgradeLimit + background.missCount);

            // worldLoc holds the totals with the tile's own values before and after; their
            // differences become the deltas shown in bounds2.
            int[] worldLoc = new int[] {
                background.towerLimit + tile.getAttackValue(),
                background.upgradeLimit + tile.getDefenseValue(),
                0, 0
            };
            background.hitCount += bounds2[0];
            background.missCount += bounds2[1];

            worldLoc[2] = background.towerLimit + tile.getAttackValue();
            worldLoc[3] = background.upgradeLimit + tile.getDefenseValue();

            bounds2[0] = worldLoc[2] - worldLoc[0];
            bounds2[1] = worldLoc[3] - worldLoc[1];

            bounds = worldLoc;
            items = new Vector();

            // Groups go into items as pairs in the order skills (1), affinity (2), scenery (5),
            // which is the order the result pages play them.
            if (skillChanges.size() > 0) {
                int array[][] = new int[skillChanges.size()][];
                for (int m = 0; m < array.length; m++)
                    array[m] = (int[]) skillChanges.elementAt(m);

                items.addElement(new Integer(1));
                items.addElement(array);
            }
            if (rankChanges.size() > 0) {
                int array[][] = new int[rankChanges.size()][];
                for (int m = 0; m < array.length; m++) {
                    array[m] = (int[]) rankChanges.elementAt(m);
                }

                items.addElement(new Integer(2));
                items.addElement(array);
            }
            if (total > 0) {
                items.addElement(new Integer(5));
                items.addElement(new int[][]{
                    new int[]{ 0, total }
                });
            }

            // Uses per item on this facility type, kept at most 99 and stored as a byte.
            background.buildingFlags[font.index] = (byte)GameState.minInt(background.buildingFlags[font.index] + 1, 99);

            font.useCount++;

            buildingIds = new int[7];

            int cooked = 0;

            for (int i = 0; i < buildingIds.length; i++) {
                if (cooked < gameState.characterTypes.length) {
                    buildingIds[i] = cooked;
                } else {
                    buildingIds[i] = -1;
                }
                cooked++;
            }

        } else if (mode == 26) {
            // The new-guest window loads event image 3.
            Sprite[] anims = new Sprite[6];
            eventAnims = anims;
            eventIds = new int[]{
                3
            };
            loadImage(0);
        } else if (mode == 30) {
            // Lists available plans (state 1) and opens on border's page; if border is not among
            // them page keeps its value.
            Vector list1 = new Vector();
            for (int i = 0; i < gameState.crops.length; i++) {
                if (gameState.crops[i].state == 1) {
                    if(border == gameState.crops[i]){
                        page = list1.size();
                    }
                    list1.addElement(Integer.valueOf(i));
                }
            }
            bounds2 = GameState.toIntArray(list1);

            return true;
        } else if (mode == 31) {
            // Rows for every facility type with placed objects and nonzero upkeep (bossHp): {type,
            // count, count times upkeep}, sorted by sortKey.
            int visibleList[] = new int[gameState.facilityTypes.length];

            for (int i = 0; i < gameState.facilityTypes.length; i++) {
                if (gameState.facilityTypes[i] != null && gameState.mapData.objectsByType[i].size() != 0 && gameState.facilityTypes[i].bossHp != 0) {
                    visibleList[i] += gameState.mapData.objectsByType[i].size();
                }
            }

            items = new Vector();
            // animIndex and rank total the member counts and fees, from 0 at each load.
            animIndex = 0;
            rank = 0;

            for (int i = 0; i < visibleList.length; i++) {
                if (visibleList[i] == 0) {
                    continue;
                }
                animIndex += visibleList[i];
                rank +=  gameState.facilityTypes[i].bossHp * visibleList[i];
                items.addElement(new int[] { i, visibleList[i], gameState.facilityTypes[i].bossHp * visibleList[i] });
            }

            for (int i = 0; i < items.size()-1; i++) {
                for (int k = items.size()-1; k > i; k--) {
                    int[] d1, d2;
                    d1 = (int[]) items.elementAt(k-1);
                    d2 = (int[]) items.elementAt(k);

                    if (gameState.facilityTypes[d1[0]].sortKey > gameState.facilityTypes[d2[0]].sortKey) {
                        items.setElementAt(d2, k-1);
                        items.setElementAt(d1, k);
                    }
                }
            }

            return true;

        } else if (mode == 34) {
            Sprite img[] = new Sprite[6];

            eventAnims = img;

            items = new Vector();
            // Prepares the two ceremony captions, the first with a localized prefix when weekCount
            // is not 0, then clears Main.currentScreen and resets ScreenLock before loading image
            // 5.
            String s = formatLocalized(
                    "\u5728<co=0066cc><0></co>\u4e2d\n\u83b7\u5f97\u4e86<co=0066cc>\u7b2c1\u540d</co>!!",
                    festival.title);
            if (festival.weekCount != 0) {
                s = (new StringBuilder(String.valueOf(Localizer.localizeText("\u540c\u65f6\uff0c")))).append(s).toString();
            }
            items.addElement(s);
            // rewards is not refilled in this mode: the mode-24 screen that opens it hands over its
            // festival slots.
            items.addElement(formatLocalized(
                    "\u7cbe\u81f4\u7684\u5956\u676f\u548c<br>\u5956\u91d1 <co=0066cc><0></co>\u4ee5\u53ca\u9644\u52a0\u5956\u52b1<br>\u8d08\u5448\u3055\u308c\u307e\u3059!!",
                    formatMoney("\u5143", (long) rewards[0][1])));

            eventIds = (new int[]{
                5
            });
            Main.currentScreen = null;
            ScreenLock.getInstance().set(0, 0);
            loadImage(0);

        } else if (mode == 36) {
            // Types 101 and 102 are left out because the rows of 63 and 64 include them.
            Vector deck;
            deck = new Vector();
            for (int i = 0; i < gameState.facilityTypes.length; i++) {
                Stage room = gameState.facilityTypes[i];
                if (room == null || !room.hasFlag(32768) || !room.hasFlag(131072) || gameState.mapData.objectsByType[i].size() <= 0
                        || room.index == 102 || room.index == 101) {
                    continue;
                }

                deck.addElement(new Integer(i));
            }

            if (deck.size() > 0) {
                deck.insertElementAt(new Integer(-1), 0);
            }
            bounds2 = GameState.toIntArray(deck);

            for (int i = 1; i < bounds2.length - 1; i++) {
                for (int k = bounds2.length - 1; k > i; k--) {
                    int x = bounds2[k - 1];
                    int y = bounds2[k];
                    boolean state1 = gameState.facilityTypes[x].sortKey > gameState.facilityTypes[y].sortKey;
                    if (state1) {
                        int otmp = bounds2[k];
                        bounds2[k] = bounds2[k - 1];
                        bounds2[k - 1] = otmp;
                    }

                }

            }

            return true;
        } else if (mode == 37) {

            // Objects of the type, plus those of 101 for 63 and 102 for 64; for all facilities,
            // every object with flags 32768 and 131072.
            items = new Vector();

            if (background == null) {
                for (int i = 0; i < gameState.mapData.objects.size(); i++) {
                    Tile2 tile = (Tile2) gameState.mapData.objects.elementAt(i);
                    if (tile.hasFlag(32768) && tile.hasFlag(131072)) {
                        items.addElement(tile);
                    }
                }

            } else {
                for (int i = 0; i < gameState.mapData.objectsByType[background.index].size(); i++) {
                    items.addElement(gameState.mapData.objectsByType[background.index].elementAt(i));
                }

                Vector shapeList = null;
                if (background.index == 63) {
                    shapeList = gameState.mapData.objectsByType[101];
                }
                if (background.index == 64) {
                    shapeList = gameState.mapData.objectsByType[102];
                }

                if (shapeList != null) {
                    for (int i = 0; i < shapeList.size(); i++) {
                        items.addElement(shapeList.elementAt(i));
                    }

                }
            }

            // Sort by score, highest first
            for (int i = 0; i < items.size()-1; i++) {
                for (int k = items.size()-1; k > i; k--) {
                    Tile2 v1;
                    Tile2 v2;
                    v1 = (Tile2) items.elementAt(k-1);
                    v2 = (Tile2) items.elementAt(k);

                    if (v1.power < v2.power) {
                        Object otmp = items.elementAt(k);
                        items.setElementAt(items.elementAt(k-1), k);
                        items.setElementAt(otmp, k-1);
                    }
                }
            }

            return true;

        } else if (mode == 38) {
            // Counts lodging units (state 1, no target tile, at least one day, a room) per type,
            // then sorts so types without flag 16 come first and flagged ones by rank and then
            // level.
            int[] count = new int[gameState.guestTypes.length];

            for (int i = 0; i < gameState.units.size(); i++) {
                Unit charaState = (Unit) gameState.units.elementAt(i);

                if (charaState.state == 1 && charaState.targetTile == null && charaState.stayDays > 0 && charaState.room != null) {
                    count[ charaState.typeIndex ]++;
                }
            }

            Vector indexes = new Vector();

            for (int i = 0; i < count.length; i++) {
                if (count[i] > 0) {
                    indexes.addElement(new Integer(i));
                }
            }

            bounds2 = GameState.toIntArray(indexes);

            for (int i = 0; i < bounds2.length-1; i++) {
                for (int k = bounds2.length-1; k > i; k--) {
                    ItemData ut1 = gameState.guestTypes[ bounds2[k - 1] ];
                    ItemData ut2 = gameState.guestTypes[ bounds2[k] ];

                    boolean state = false;

                    if(ut1.hasFlag(16) && !ut2.hasFlag(16))
                        state = true;

                    if(ut1.hasFlag(16) && ut2.hasFlag(16)) {
                        if (ut1.rank > ut2.rank)
                            state = true;

                        if (ut1.rank == ut2.rank) {
                            if (ut1.level > ut2.level)
                                state = true;
                        }

                    }

                    if (state) {
                        int otmp = bounds2[k];
                        bounds2[k] = bounds2[k - 1];
                        bounds2[k - 1] = otmp;
                    }
                }
            }

            buildingIds = new int[bounds2.length];
            for (int i = 0; i < bounds2.length; i++) {
                buildingIds[i] = count[ bounds2[i] ];
            }

            return true;

        } else if (mode == 39) {
            Vector indexes = new Vector();

            for (int i = 0; i < gameState.units.size(); i++) {
                Unit charaState = (Unit) gameState.units.elementAt(i);

                if (charaState.state == 1 && charaState.targetTile == null && charaState.stayDays > 0 && charaState.room != null) {
                    // guestType must be non-null in this mode.
                    if (charaState.typeIndex == guestType.index) {
                        indexes.addElement(new Integer(i));
                    }
                }
            }

            bounds2 = GameState.toIntArray(indexes);

            return true;

        } else if (mode == 40) {

            // Objects whose type has both flags, sorted by power highest first, then cut to the
            // top ten.
            Vector visibleList = new Vector();

            for (int i = 0; i < gameState.mapData.objects.size(); i++) {
                Tile2 tile = (Tile2) gameState.mapData.objects.elementAt(i);
                Stage room = tile.resolveType();

                if (room.hasFlag(131072) && room.hasFlag(32768)) {
                    visibleList.addElement(new Integer(i));
                }
            }

            int sorted[] = GameState.toIntArray(visibleList);

            for (int i = 0; i < sorted.length-1; i++) {
                for (int k = sorted.length-1; k > i; k--) {
                    Tile2 v1;
                    Tile2 v2;
                    v1 = (Tile2) gameState.mapData.objects.elementAt(sorted[k-1]);
                    v2 = (Tile2) gameState.mapData.objects.elementAt(sorted[k]);

                    if (v1.power < v2.power) {
                        int otmp = sorted[k];
                        sorted[k] = sorted[k-1];
                        sorted[k-1] = otmp;
                    }
                }
            }

            // Keep at most the top ten
            bounds2 = new int[ GameState.minInt(sorted.length, 10) ];
            for (int i = 0; i < bounds2.length; i++) {
                bounds2[i] = sorted[i];
            }

            return true;

        } else if(mode == 42) {
            // bounds2 stays if the opener set it, as the facility screen does with its matching
            // combinations; otherwise every discovered one is listed. rank and animFrame start
            // from animIndex so the given reward shows first.
            if (bounds2 == null) {
                for (int i = 0; i < gameState.companyList.length; i++) {
                    if (gameState.companyList[i].selectedIndex == 1) {
                        list.addElement(new Integer(i));
                    }
                }
                bounds2 = GameState.toIntArray(list);
            }

            buildingIds = new int[gameState.companyList.length];

            rank = animIndex;
            animFrame = animIndex * 30;

        } else if (mode == 43) {
            // Five sort columns. The popup sits at the bottom-left of the panel, height - (5 * 25
            // + 3) - 14: a height of 240 gives 98.
            addEntry(22);
            addEntry(23);
            addEntry(24);
            addEntry(25);
            addEntry(26);

            originX = 0;
            originY = MainScene.mainPanel.getHeight() - (choices.length * 25 + 3) - 14;

            buildingIds = new int[5];
        }
        return true;
    }

    /**
     * Per-frame step: clears closing so draw() starts painting, honours the hoverCount delay,
     * drops input when more than one direction is held, fires a queued pendingEvent, handles the
     * simple and popup modes, and ends in handleInput for the rest unless a branch returned.
     */
    @Override
    public final boolean update() {
        GameLoop loop = GameLoop.getInstance();
        this.closing = false;

        if (this.hoverCount > 0) {
            display.invalidate();
            --this.hoverCount;
            if (this.hoverCount > 0) {
                return true;
            }
        }

        // キー入力ガード: 方向キーが同時に複数押されていたら入力を捨てる
        int heldCount = 0;
        if (input.isDown(131072)) ++heldCount;
        if (input.isDown(524288)) ++heldCount;
        if (input.isDown(65536)) ++heldCount;
        if (input.isDown(262144)) ++heldCount;
        if (heldCount <= 1) {
            ;
        } else {
            input.clear();
        }

        this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;

        // A queued event fires once, at the start of the next update.
        if (this.pendingEvent != -1) {
            gameState.triggerEvent(this.pendingEvent, null, null);
        }
        this.pendingEvent = -1;
        gameState.softKeys.keys[0].reset();
        gameState.softKeys.keys[1].reset();

        // Modes 1 and 13: the cursor wraps over choices2. Confirm copies the cursor into choice,
        // while command 2 dismisses with choice unchanged. Mode 13 also opens the game URL when
        // the first label is confirmed.
        if (this.mode == 1 || this.mode == 13) {
            // シンプルな選択肢
            if (input.isRepeated(262144)) {
                this.cursor = (this.cursor + 1) % this.choices2.length;
            } else if (input.isRepeated(65536)) {
                this.cursor = (this.cursor - 1 + this.choices2.length) % this.choices2.length;
            } else if (input.isPressed(1048576)) {
                this.choice = this.cursor;
                loop.goBack();
                if (this.mode == 13 && this.choice == 0) {
                    ralrarex.android.ui.Display.openLink(ServerUrls.gameUrl);
                }
            } else if (GameState.isKeyPressed(2)) {
                loop.goBack();
            }

        } else if (this.mode == 2) {
            // メインメニュー
            if (this.parent != null) {
                // A child that closed with choice -1 makes this update return before reading
                // input.
                int lastChoice = this.parent.choice;
                this.parent = null;
                if (lastChoice == -1) {
                    return true;
                }
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                if (selectedAction == 9) {
                    this.open(new MenuScreen(15));
                } else if (selectedAction == 13) {
                    this.open(new MenuScreen(20));
                } else if (selectedAction == 14) {
                    this.open(new MenuScreen(22));
                } else if (selectedAction == 15) {
                    this.open(new MenuScreen(29));
                } else if (selectedAction == 10) {
                    // Submenus 3 and 4 open 81 pixels right, beside the chosen row.
                    return this.open(new MenuScreen(3, this.originX + 81, this.originY + this.cursor * 25 + 1));
                } else if (selectedAction == 0) {
                    return this.open(new MenuScreen(4, this.originX + 81, this.originY + this.cursor * 25 + 1));
                }
                return true;
            }
            if (GameState.isKeyPressed(3)) {
                return this.open(new MenuScreen(8));
            }

        } else if (this.mode == 3) {
            // When a child returns, this submenu closes if it answered 0, otherwise it stays, and
            // it returns false for that update.
            if (this.parent != null) {
                if (this.parent.choice == 0) {
                    this.close();
                }
                this.parent = null;
                return false;
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                int selectedIndex = selection[1];
                if (selectedAction == 11) {
                    this.open(new MenuScreen(18));
                } else if (selectedAction == 19) {
                    this.open(new MenuScreen(36));
                } else if (selectedAction == 20) {
                    this.open(new MenuScreen(38));
                } else if (selectedAction == 18) {
                    if (selectedIndex == 0) {
                        return this.open(this.createMessage("エントリーしていません", ""));
                    }
                    this.open(new MenuScreen(32));
                } else if (selectedAction == 21) {
                    // The dictionary lists the combinations found so far; with none it has no page.
                    int known = 0;
                    for (int i = 0; i < gameState.companyList.length; i++)
                        if (gameState.companyList[i].selectedIndex == 1) known++;
                    if (known == 0) return this.open(this.createMessage("这种设施组合\n一个也没有"));
                    this.open(new MenuScreen(42));
                }
                return true;
            }

        } else if (this.mode == 4) {
            // ゲームメニュー
            if (this.parent != null) {
                if (this.parent.choice == 0) {
                    if (this.parent.action != 99) {
                        this.parent = null;
                        display.requestExit();
                        return true;
                    }
                    this.parent = null;
                    ralrarex.android.ui.Display.openLink(ServerUrls.gameUrl);
                }
                this.parent = null;
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                if (selectedAction == 1) {
                    this.open(new MenuScreen(8));
                } else if (selectedAction == 2) {
                    this.open(new MenuScreen(6));
                } else if (selectedAction == 3) {
                    this.open(new MenuScreen(7));
                } else if (selectedAction == 4) {
                    this.open(new RankForm());
                } else if (selectedAction == 5) {
                    this.parent = this.createSelected("结束游戏", "是\t否");
                    return this.open(this.parent);
                } else if (selectedAction == 17) {
                    return display.showScreen(gameState.mainScreen);
                }
                return true;
            }
            if (GameState.isKeyPressed(6)) {
                return display.pushScreen(null, new LineupForm());
            }

        } else if (this.mode == 14) {
            // スタートメニュー
            if (this.parent != null) {
                if (this.parent.choice == 0) {
                    return this.close();
                }
                this.parent = null;
            }
            int[] selection = this.takeSelection();
            if (selection != null) {
                int selectedAction = selection[0];
                if (selectedAction == 6) {
                    // The choice is set before asking, so after yes the start menu closes with 1
                    // (restart) or 2 (delete) for its opener.
                    this.choice = 0;
                    return this.close();
                }
                if (selectedAction == 7) {
                    this.choice = 1;
                    this.parent = this.createSelected("今のセーブデータに\n上書きされます", "是\t否");
                    return this.open(this.parent);
                }
                if (selectedAction == 8) {
                    this.choice = 2;
                    this.parent = this.createSelected("今のセーブデータは\n消えてしまいます", "是\t否");
                    return this.open(this.parent);
                }
            }

        } else if (this.mode == 0) {
            // テキストを一行ずつ送り、尽きたら次のテキストへ進む
            this.panel.tick();
            gameState.softKeys.keys[8].reset();
            if (input.isPressed(1048576)) {
                // The first confirm completes the current text, the next shows the next line.
                // After the last line rowCount -1 closes; otherwise the next sharedTexts entry is
                // parsed as in createMessage, with the same key tokens.
                if (this.panel.isComplete()) {
                    ++this.income;
                    if (this.income < this.lines.length) {
                        this.panel.setText(this.lines[this.income]);
                    } else {
                        if (this.rowCount == -1) {
                            return this.close();
                        }
                        String actionId = GameState.sharedTexts[this.rowCount];
                        String line = actionId;
                        if (this.key != null) {
                            line = StringUtils.replaceTokens(line, this.key);
                        }
                        String[] values = StringUtils.split(line, "\t", true);
                        int nextPartner = Integer.parseInt(values[0]);
                        if (nextPartner == -1) {
                            nextPartner = gameState.gameData.ints[8];
                        }
                        this.kind = nextPartner != -1 ? nextPartner : 0;
                        this.rowCount = Integer.parseInt(values[1]);
                        this.lines = new String[values.length - 2];
                        System.arraycopy(values, 2, this.lines, 0, values.length - 2);
                        this.income = 0;
                        this.panel.setText(this.lines[this.income]);
                    }
                } else {
                    this.panel.showAll();
                }
            }

        } else if (this.mode == 5) {
            // Confirm after the reveal (17) moves to the next page; past the last page, or if
            // loading fails, the screen closes.
            if (this.animFrame >= 17) {
                gameState.softKeys.keys[8].reset();
                if (input.isPressed(1048576)) {
                    ++this.page;
                    if (this.page >= this.eventIds.length) {
                        return this.close();
                    }
                    try {
                        this.loadImage(this.page);
                    } catch (Exception ex) {
                        return this.close();
                    }
                }
            }

        } else if (this.mode == 35 || this.mode == 17 || this.mode == 41) {
            if (this.animFrame >= 17) {
                gameState.softKeys.keys[8].reset();
                if (input.isPressed(1048576)) {
                    return this.close();
                }
            }

        } else if (this.mode == 6) {
            // ゲーム設定
            this.animFrame = (this.animFrame + 1) % 20;
            if (input.isRepeated(131072)) { this.cursor = (this.cursor - 1 + this.buttonLabels.length) % this.buttonLabels.length; }
            if (input.isRepeated(524288)) { this.cursor = (this.cursor + 1) % this.buttonLabels.length; }
            // Reads the stored option and turns it into a shown index (toggle rows flipped, row 5
            // to 0 for -1 and 1 otherwise), steps it with wrap, and stores it back converted only
            // when it changed. Example: row 0 stored 1 shows 0; right gives 1, stored as 0.
            int oldValue = this.getOption(this.colorCodes[this.cursor], 0);
            if (this.optionToggles[this.cursor]) {
                ++oldValue;
                oldValue %= 2;
            }
            if (this.cursor == 5) {
                oldValue = oldValue == -1 ? 0 : 1;
            }
            int newValue = oldValue;
            if (this.cursor == 1 && gameState.graphicsCache.ints[11] == 0) {
                newValue = oldValue;
            } else {
                if (input.isRepeated(65536)) { newValue = (newValue - 1 + this.optionCounts[this.cursor]) % this.optionCounts[this.cursor]; }
                if (input.isRepeated(262144)) { ++newValue; newValue %= this.optionCounts[this.cursor]; }
            }
            if (oldValue != newValue) {
                int storedValue = newValue;
                if (this.optionToggles[this.cursor]) {
                    storedValue = (storedValue + 1) % 2;
                }
                if (this.cursor == 5) {
                    storedValue = storedValue == 0 ? -1 : app.currentOrientation();
                }
                this.setOption(this.colorCodes[this.cursor], storedValue);
            }
            if (GameState.isKeyPressed(2)) {
                try {
                    // Leaving settings saves; a failed save is ignored and the screen closes
                    // anyway.
                    gameState.saveGame();
                } catch (Exception ex2) {}
                return this.close();
            }

        } else if (this.mode == 7) {
            // メッセージセレクタ
            this.animFrame = (this.animFrame + 1) % 20;
            this.animFrame2 = (this.animFrame2 + 1) % Integer.MAX_VALUE;
            int oldValue2 = this.page;
            // Help pages wrap in both directions, and a new page shows its whole text at once.
            if (input.isPressed(1048576) || input.isRepeated(262144)) { this.page = (this.page + 1) % gameState.helpPages.length; }
            if (input.isRepeated(65536)) { this.page = (this.page - 1 + gameState.helpPages.length) % gameState.helpPages.length; }
            if (oldValue2 != this.page) {
                this.panel.setText(gameState.helpPages[this.page]);
                this.panel.showAll();
            }
            if (GameState.isCommandOrKey(2, 1048576)) {
                return this.close();
            }

        } else {
            if (this.mode == 8) {
                // ゲーム保存
                if (this.messageMode == 0) {
                    // Three steps over updates: 0 lets the saving message show first, 1 saves and
                    // sets the result text (with saveInfo and the exception on failure), 2 waits
                    // for confirm or cancel.
                    this.messageMode = 1;
                } else if (this.messageMode == 1) {
                    try {
                        gameState.saveGame(false);
                        this.saveMessage = "游戏保存结束";
                    } catch (Exception ex3) {
                        this.saveMessage = "游戏保存失败【" + gameState.saveInfo + "】" + ex3;
                    }
                    this.messageMode = 2;
                } else if (this.messageMode == 2 && GameState.isCommandOrKey(2, 1048576)) {
                    return this.close();
                }

            } else if (this.mode == 9) {
                this.animFrame = (this.animFrame + 1) % 20;
                if (input.isRepeated(65536)) { this.page = (this.page - 1 + this.dayCount) % this.dayCount; }
                if (input.isRepeated(262144)) { this.page = (this.page + 1 + this.dayCount) % this.dayCount; }
                if (input.isPressed(1048576)) {
                    ++this.page;
                    if (this.page >= this.dayCount) { return this.close(); }
                }
                if (GameState.isKeyPressed(2)) { return this.close(); }
            } else if (this.mode == 10) {
                --this.animIndex;
                if (this.animIndex <= 0) { return this.close(); }
            } else if (this.mode == 11) {
                // 数値を一項目ずつ目標値まで数え上げ、最後に記録を更新して保存する
                if (this.cursor < this.levelEnds[this.page]) {
                    // Example: a target of 2000 at step 400 takes five updates; confirm jumps
                    // straight to the target.
                    this.currentValues[this.cursor] = GameState.minLong(this.currentValues[this.cursor] + this.maxValues2[this.cursor], this.maxValues[this.cursor]);
                    if (this.currentValues[this.cursor] >= this.maxValues[this.cursor] || input.isPressed(1048576)) {
                        this.currentValues[this.cursor] = this.maxValues[this.cursor];
                        ++this.cursor;
                    }
                } else if (input.isPressed(1048576)) {
                    ++this.page;
                    if (this.page >= 2) {
                        // After page 1: event 103 with a new best score, else 104. Then best guest
                        // popularity goes into blob 3 (0 to 100), ints[12..17] mark built types
                        // 51, 35, 52, 54, 56, 55, and blobs 4 and 5 get the levels of 65 and 66
                        // from the first placed object or the type. Then it saves and closes.
                        int saveType = 104;
                        if (gameState.bestScore() < this.maxValues[10]) {
                            gameState.setBestScore(this.maxValues[10]);
                            gameState.graphicsCache.strings[0] = gameState.gameData.strings[0];
                            saveType = 103;
                        }
                        gameState.triggerEvent(saveType, gameState.gameData.strings[0] + "\t" + GameState.formatNumber(this.maxValues[10]), null);
                        PackedRecord q = gameState.graphicsCache;
                        if (q.blobs[3].length == 0) q.blobs[3] = new byte[gameState.guestTypes.length];
                        for (int i = 0; i < gameState.guestTypes.length; ++i) {
                            ItemData e = gameState.guestTypes[i];
                            if (e.isSpecialActive() && q.blobs[3][i] < e.timeLeft) q.blobs[3][i] = (byte) GameState.clampRange(e.timeLeft, 0, 100);
                        }
                        int[][] _vals = {{12, 51}, {13, 35}, {14, 52}, {15, 54}, {16, 56}, {17, 55}};
                        for (int _i = 0; _i < _vals.length; ++_i) {
                            int _room = _vals[_i][1];
                            if (gameState.facilityTypes[_room].status == 1) q.ints[_vals[_i][0]] = 1;
                        }
                        if (gameState.facilityTypes[65].status == 1) {
                            Tile2 targetTile = null;
                            if (gameState.mapData.objectsByType[65].size() > 0) targetTile = (Tile2) gameState.mapData.objectsByType[65].firstElement();
                            Stage room = gameState.facilityTypes[65];
                            for (int i = 0; i < q.blobs[4].length; ++i) q.blobs[4][i] = (byte) (targetTile == null ? room.extraData[i] : targetTile.levels[i]);
                        }
                        if (gameState.facilityTypes[66].status == 1) {
                            Tile2 targetTile = null;
                            if (gameState.mapData.objectsByType[66].size() > 0) targetTile = (Tile2) gameState.mapData.objectsByType[66].firstElement();
                            Stage room = gameState.facilityTypes[66];
                            for (int i = 0; i < q.blobs[5].length; ++i) q.blobs[5][i] = (byte) (targetTile == null ? room.extraData[i] : targetTile.levels[i]);
                        }
                        gameState.saveGame();
                        return this.close();
                    }
                }
            } else if (this.mode == 15) {
                // 二列の建設リスト: 上下で行、左右で列を移り、端からは隣のページへ
                display.invalidate();
                if (this.animFrame >= 3) {
                    // maxCursor is odd, so both columns have a last cell, and at least 5, three
                    // rows. Example: eight entries give 7.
                    int maxCursor = 5;
                    if (this.groupedIndices[this.activeLayer].length - 1 > 5) { maxCursor = this.groupedIndices[this.activeLayer].length - 1; }
                    if (maxCursor % 2 == 0) { ++maxCursor; }
                    int oldLayer = this.activeLayer;
                    int oldCursor = this.cursor;
                    // Up from the top row jumps to the last row of the same column, down from the
                    // last row jumps to the top.
                    if (input.isRepeated(131072)) {
                        if (this.cursor - 2 >= 0) {
                            this.cursor -= 2;
                        } else {
                            int parity = this.cursor % 2;
                            this.cursor = maxCursor;
                            if (this.cursor % 2 != parity) this.cursor = GameState.maxInt(this.cursor - 1, 0);
                        }
                    }
                    if (input.isRepeated(524288)) {
                        if (this.cursor + 2 <= maxCursor) {
                            this.cursor += 2;
                        } else {
                            int parity = this.cursor % 2;
                            this.cursor = 0;
                            if (this.cursor % 2 != parity) this.cursor = GameState.minInt(this.cursor + 1, maxCursor);
                        }
                    }
                    int layerDelta = 0;
                    // Left from the left column or right from the right column switches tab;
                    // entering a tab from its right side lands on cursor 1.
                    if (input.isRepeated(65536)) {
                        if (this.cursor % 2 == 1) {
                            --this.cursor;
                        } else {
                            layerDelta = -1;
                        }
                    }
                    if (input.isRepeated(262144)) {
                        if (this.cursor % 2 == 0) {
                            ++this.cursor;
                        } else {
                            layerDelta = 1;
                        }
                    }
                    if (layerDelta != 0) {
                        this.activeLayer = (this.activeLayer + layerDelta + 3) % 3;
                        this.maxRow = (this.groupedIndices[this.activeLayer].length + 1) / 2 - 1;
                        this.scrollOffset = 0;
                        this.cursor = 0;
                        if (layerDelta == -1) ++this.cursor;
                    }
                    if (oldLayer != this.activeLayer || oldCursor != this.cursor) {
                        if (this.cursor >= this.groupedIndices[this.activeLayer].length
                            || this.groupedIndices[this.activeLayer][this.cursor][0] == -1
                            || !gameState.facilityTypes[this.groupedIndices[this.activeLayer][this.cursor][1]].hasFlag(32)) {
                            this.setLabels(GameState.labelTexts[itemTable[this.mode][0]], GameState.labelTexts[itemTable[this.mode][1]]);
                        } else {
                            this.setLabels(GameState.labelTexts[10], GameState.labelTexts[itemTable[this.mode][1]]);
                        }
                    }
                    // Three rows are visible; scrollOffset keeps cursor / 2 within offset to
                    // offset + 2.
                    int row = this.cursor / 2;
                    if (row >= this.scrollOffset + 3) {
                        this.scrollOffset = row - 2;
                    }
                    if (row < this.scrollOffset) {
                        this.scrollOffset = row;
                    }
                    // Confirm: the {-1} row calls enterPlacement on the status screen. Types with
                    // flag 64 need a remaining build limit, and a price above the money shows a
                    // message. Otherwise the status screen prepares the type, and event 175 or a
                    // one-time tip (bits 256 and 512) follows.
                    if (input.isPressed(1048576)) {
                        if (this.cursor < this.groupedIndices[this.activeLayer].length) {
                            int[] selectedGroup = this.groupedIndices[this.activeLayer][this.cursor];
                            if (selectedGroup[0] == -1) {
                                gameState.statusInfo.enterPlacement();
                                return display.showScreen(gameState.statusInfo);
                            }
                            Stage selectedRoom = gameState.facilityTypes[selectedGroup[1]];
                            int actionId = selectedRoom.startCoins;
                            if (selectedRoom.hasFlag(64)) {
                                if (gameState.buildLimits[selectedRoom.index] <= 0) {
                                    return this.open(this.createMessage("不能覆盖建造\n请拆除已有建筑"));
                                }
                            }
                            if (actionId > 0 && actionId > gameState.gameData.longs[0]) {
                                return this.open(this.createMessage("资金不足"));
                            }
                            gameState.statusInfo.prepareItem(selectedGroup[1]);
                            gameState.statusInfo.hintTimer = 0;
                            display.showScreen(gameState.statusInfo);
                            if (selectedRoom.width == 2 && selectedRoom.index != 65 && selectedRoom.index != 66 && !gameState.isFlagSet(175)) {
                                gameState.triggerEvent(175, null, null);
                            } else if (gameState.statusInfo.mode == 1 && !BitOps.hasBits(gameState.gameData.ints[6], 256)) {
                                MenuScreen tipForm = this.createTitledMessage("拖动画面选择建造地点。按住建筑移动可做细微调整。", "");
                                this.open(tipForm);
                                gameState.gameData.ints[6] |= 256;
                            } else if (gameState.statusInfo.mode == 2 && !BitOps.hasBits(gameState.gameData.ints[6], 512)) {
                                MenuScreen tipForm = this.createTitledMessage("现在开始铺设走廊!!<br>点击要开始铺设的地方，拖拽画面延伸走廊。", "");
                                this.open(tipForm);
                                gameState.gameData.ints[6] |= 512;
                            }
                            return true;
                        }
                    } else if (GameState.isKeyPressed(10)) {
                        if (this.cursor < this.groupedIndices[this.activeLayer].length
                            && this.groupedIndices[this.activeLayer][this.cursor][0] != -1
                            && gameState.facilityTypes[this.groupedIndices[this.activeLayer][this.cursor][1]].hasFlag(32)) {
                            MenuScreen worldForm = new MenuScreen(16);
                            worldForm.background = gameState.facilityTypes[this.groupedIndices[this.activeLayer][this.cursor][1]];
                            return this.open(worldForm);
                        }
                    }
                }
                if (GameState.isKeyPressed(2)) {
                    return this.close();
                }
            } else if (this.mode == 16) {
                // A child answering anything but -1 closes the info as well.
                if (this.parent != null) {
                    if (this.parent.choice != -1) {
                        return this.close();
                    }
                    this.parent = null;
                }
                this.animFrame = (this.animFrame + 1) % 20;
                boolean canEdit = this.background.hasFlag(32768);
                if (canEdit) {
                    int oldCursor = this.page;
                    if (input.isRepeated(65536)) { this.page = (this.page - 1 + this.costs.length) % this.costs.length; }
                    if (input.isRepeated(262144)) { this.page = (this.page + 1) % this.costs.length; }
                    if (oldCursor != this.page) {
                        int needType = this.costs[this.page];
                        if (needType == 0 && this.cell != null) {
                            this.setLabels(GameState.labelTexts[9], GameState.labelTexts[itemTable[this.mode][1]]);
                        } else if (needType == 2) {
                            this.setLabels(GameState.labelTexts[11], GameState.labelTexts[itemTable[this.mode][1]]);
                        } else {
                            this.setLabels(GameState.labelTexts[0], GameState.labelTexts[itemTable[this.mode][1]]);
                        }
                        this.scrollOffset = 0;
                        // Entering the item tab rebuilds bounds2 from the items used on this type
                        // at least once.
                        if (this.costs[this.page] == 4) {
                            Vector coins = new Vector();
                            for (int i = 0; i < gameState.unitDefs.length; ++i) {
                                UnitData c = gameState.unitDefs[i];
                                if (this.background.buildingFlags[c.index] > 0) coins.addElement(new Integer(i));
                            }
                            this.bounds2 = GameState.toIntArray(coins);
                        }
                    }
                    int needType = this.costs[this.page];
                    if (needType == 3) {
                        if (input.isRepeated(131072)) { this.scrollOffset = GameState.clampRange(this.scrollOffset - 1, 0, this.items.size() - 6); }
                        else if (input.isRepeated(524288)) { this.scrollOffset = GameState.clampRange(this.scrollOffset + 1, 0, this.items.size() - 6); }
                    }
                    if (needType == 4) {
                        if (input.isRepeated(131072)) { this.scrollOffset = GameState.clampRange(this.scrollOffset - 1, 0, this.bounds2.length - 7); }
                        else if (input.isRepeated(524288)) { this.scrollOffset = GameState.clampRange(this.scrollOffset + 1, 0, this.bounds2.length - 7); }
                    }
                    if (needType == 1) {
                        if (input.isRepeated(131072)) { this.cursor = (this.cursor - 1 + this.buildingIds.length) % this.buildingIds.length; }
                        else if (input.isRepeated(524288)) { this.cursor = (this.cursor + 1) % this.buildingIds.length; }
                        if (input.isPressed(1048576)) {
                            if (gameState.characterTypes[this.buildingIds[this.cursor]].handled == 1) {
                                gameState.startEvent(gameState.characterTypes[this.buildingIds[this.cursor]].icons, null, null, 0);
                            }
                        }
                    }
                    if (needType == 2) {
                        if (input.isRepeated(131072)) { this.scrollOffset = (this.scrollOffset - 1 + this.entries.size()) % this.entries.size(); }
                        else if (input.isRepeated(524288)) { this.scrollOffset = (this.scrollOffset + 1) % this.entries.size(); }
                    }
                } // if(canEdit)
                // Confirm on the overview with a cell opens the mode-28 list of category-0 goods
                // in stock.
                if (input.isPressed(1048576)) {
                    if (this.cell != null && this.costs[this.page] == 0 && canEdit) {
                        Vector coins = new Vector();
                        for (int i = 0; i < gameState.goodsStock.length; ++i) {
                            if (gameState.goodsStock[i] > 0 && gameState.unitDefs[i].category == 0) {
                                coins.addElement(new Integer(i));
                            }
                        }
                        if (coins.size() == 0) return this.open(this.createMessage("没有物品"));
                        int[] itemIds = GameState.toIntArray(coins);
                        MenuScreen moveTarget = new MenuScreen(28);
                        moveTarget.bounds2 = itemIds;
                        moveTarget.cell = this.cell;
                        moveTarget.background = this.background;
                        return this.open(moveTarget);
                    }
                } else if (GameState.isKeyPressed(9)) {
                    // Key 9 renames the object; a rename also updates the best-spa record (sum of
                    // levels, width-2 types) and the best-scenery record when this object reaches
                    // them.
                    Tile2 selectedTile = this.cell.getObject();
                    String inputValue = new NameInputDialog("变更设施名", selectedTile.label).runModal(input);
                    if (inputValue != null && !selectedTile.label.equals(inputValue)) {
                        selectedTile.label = inputValue;
                        selectedTile.flagged = true;
                        if (selectedTile.getType().width == 2) {
                            int upgradeSum = 0;
                            for (int i = 0; i < selectedTile.levels.length; ++i) upgradeSum += selectedTile.levels[i];
                            if (gameState.gameData.ints[33] <= upgradeSum) { gameState.gameData.ints[33] = upgradeSum; gameState.gameData.strings[4] = selectedTile.label; }
                        }
                        if (gameState.gameData.ints[34] <= selectedTile.power) { gameState.gameData.ints[34] = selectedTile.power; gameState.gameData.strings[5] = selectedTile.label; }
                    }
                    display.invalidate();
                } else if (GameState.isKeyPressed(2)) {
                    return this.close();
                } else if (GameState.isKeyPressed(11)) {
                    // Key 11 collects discovered combinations that have this type as a reward, or
                    // as a cost when the combination has flag 1, and opens the first one in mode
                    // 42.
                    Vector matchingRecipes = new Vector();
                    for (int i = 0; i < gameState.companyList.length; ++i) {
                        RoomData scene = gameState.companyList[i];
                        if (scene.selectedIndex == 0) continue;
                        boolean _match = false;
                        if (GameState.indexOf(scene.rewardIds, this.background.index) != -1) _match = true;
                        if (!_match && scene.hasFlag(1)) {
                            for (int g = 0; g < scene.costIds.length && !_match; ++g) {
                                if (scene.costIds[g] == this.background.index) _match = true;
                            }
                        }
                        if (_match) matchingRecipes.addElement(new Integer(i));
                    }
                    if (matchingRecipes.size() == 0) {
                        return this.open(this.createMessage("这种设施组合\n一个也没有"));
                    }
                    RoomData scene = gameState.companyList[((Integer) matchingRecipes.firstElement()).intValue()];
                    int targetIndex = 0;
                    for (int g = 0; g < scene.rewardIds.length; ++g) {
                        if (scene.rewardIds[g] == this.background.index) { targetIndex = g; break; }
                    }
                    MenuScreen viewForm = new MenuScreen(42);
                    viewForm.bounds2 = GameState.toIntArray(matchingRecipes);
                    viewForm.animIndex = targetIndex;
                    this.open(viewForm);
                }
            }
        }
        return this.handleInput();
    }

    private String saveMessage; // result text of saving
    private String[] lines; // line array
    private int income; // line index
    private MenuScreen parent; // child dialog whose answer is awaited
    // next text index, -1 when finished
    private int rowCount;
    private int[] costs; // page type per tab
    // image list
    private int[] eventIds;
    /**
     * Event id fired at the start of the next update; -1 means none.
     */
    private int pendingEvent = -1;
    /**
     * Tag on a yes/no child telling the opener what the answer is for; in mode 30, 0 invests, 1
     * invests with placement, 2 marks that placement is done.
     */
    private int action = -1;

    /**
     * If set, unload() restores gameData.ints[8] and restarts the saved event.
     */
    public FormState savedState;

    @Override
    public final boolean unload() {
        if (eventAnims != null) {
            int i = eventAnims.length - 1;
            while (i >= 0) {
                if (eventAnims[i] != null) {
                    eventAnims[i].release();
                }
                eventAnims[i] = null;
                i--;
            }
            eventAnims = null;
        }
        // Put back the state saved before this form was opened
        if (savedState != null) {
            gameState.gameData.ints[8] = savedState.slot;
            gameState.startEvent(gameState.lookup(savedState.targetId), (String) savedState.first, savedState.second, savedState.extra);
            savedState = null;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "SubForm:" + mode;
    }

    // Other names the pieces use for the methods above.
    private boolean open(Screen s) { return switchTo(s); }
    private boolean close() { return finish(); }
    private boolean closeScreen() { return finish(); }
    private static TextStyle textStyle(String s) { return TextStyle.parse(s); }
    private static TextStyle fontStyle(String s) { return TextStyle.parse(s); }
    private static int footerY(int v) { return offsetPlus4(v); }
    private static int headerY(int v) { return innerOffset(v); }
    private static String format(String s, int v) { return formatCountText(s, v); }
    private static String format(String s, String v) { return formatLocalized(s, v); }
    private static String formatText(String s, String v) { return formatLocalized(s, v); }
    /**
     * drawWindow and the first layoutText both forward to drawPanel; the second layoutText
     * forwards to drawButton.
     */
    private int[] drawWindow(ColorUtil g, int w, int h, String title, int th, int top, int bottom, int shake, int arrow) {
        return drawPanel(g, w, h, title, th, top, bottom, shake, arrow);
    }
    private int[] layoutText(ColorUtil g, int w, int h, String title, int th, int top, int bottom, int shake, int arrow) {
        return drawPanel(g, w, h, title, th, top, bottom, shake, arrow);
    }
    private int[] layoutText(ColorUtil g, String s, int x, int y, int width, int height, boolean draw) {
        return drawButton(g, s, x, y, width, height, draw);
    }
    private static void drawListScroll(ColorUtil g, int[] x, int total, int visible, int key) { drawScrollBar(g, x, total, visible, key); }
    private void setLabels(String t1, String t2) { setTitles(t1, t2); }
}
