package game.menu;

import data.FacilityData;
import data.GuestData;
import data.HotelData;
import data.ItemData;
import data.RoomData;
import data.UnitData;
import input.TouchArea;
import model.Event;
import model.Site;
import model.Staff;
import game.GameState;

import java.util.Vector;
import ralrarex.android.core.IntArrays;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;

/**
 * Screen type is chosen by mode: the message factory uses 0, the summary factory uses 9, and mode
 * 2 draws rows with icons.
 */
public final class MenuScreen extends Unit {
    // 每行: {标签序号, 状态, 参数}
    private static final int[][] itemTable = {
        {0, 0, 13}, {0, 2, 13}, {3, 2, 3}, {0, 2, 3}, {6, 2, 3}, {0, 0, 13}, {0, 2, 12}, {0, 2, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 0, 13}, {0, 2, 0}, {0, 0, 0}, {0, 0, 13}, {0, 2, 0}, {0, 2, 0}, {0, 2, 13}, {0, 0, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 2, 13}, {0, 2, 13}, {0, 2, 13}, {0, 2, 13}, {0, 0, 13}, {0, 0, 13}, {0, 0, 13}, {0, 2, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 2, 13}, {0, 2, 13}, {7, 2, 13}, {7, 0, 13}, {0, 0, 13}, {0, 0, 13}, {0, 2, 13}, {8, 2, 13}, {0, 2, 13}, {0, 2, 13},
        {0, 2, 13}, {0, 0, 13}, {0, 2, 13}, {2, 2, 0}
    };
    private static final String[] labels = {"系统", "保存", "设置", "游戏说明", "高分榜", "welcome", "继续", "重新开始", "删除", "建筑", "信息", "旅馆信息", "收支报告", "客人", "购买", "投资", "物品", "回标题页", "旅游指南", "设施一览", "住宿一览", "相性辞典", "人气", "景色", "费用", "使用", "利益"};
    /**
     * maxValues2, thresholds, labelKeys and categories run in parallel, with 11 entries each.
     */
    private static final int[] maxValues2 = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 1000000};
    private static final int[] thresholds = {1, 800, 300, 350, 10, 1, 100, 5000, 3000, 90, 1};
    private static final String[] labelKeys = {"最终资金  <0>", "相性辞典  <0>个", "投资      <0>种", "客人      <0>种", "来客      <0>人", "小计 <0>P", "旅馆人气  <0>  ", "奖杯     <0>座", "最佳温泉  功效<0>个", "最佳景色  <0>  ", "合计 <0>P !!"};
    /**
     * The two groups end just after the subtotal row (index 5) and the total row (index 10).
     */
    private static final int[] levelEnds = {6, 11};
    private static final int[] categories = {2, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1};
    /**
     * The six option arrays run in parallel by index. BGM and sound have no text choices but six
     * steps each, while the rest have two named choices.
     */
    private static String[] buttonLabels = new String[]{"画面", "速度", "BGM", "音效", "货币单位", "画面旋转"};
    private static String[][] optionLabels = new String[][]{
        new String[]{"画面优先", "速度优先"}, new String[]{"高速", "普通"}, new String[0], new String[0], new String[]{"元", "美元"}, new String[]{"自动", "固定"}
    };
    /**
     * These are 6 << 16 through 11 << 16, one per option.
     */
    private static int[] colorCodes = new int[]{393216, 458752, 524288, 589824, 655360, 720896};
    private static boolean[] optionToggles = new boolean[]{true, true, false, false, false, false};
    private static int[] optionCounts = new int[]{2, 2, 6, 6, 2, 2};
    private int maxRow;
    private int scrollOffset;
    private int animTick;
    private int animFrame;
    private int animFrame2;
    private TextBox panel;
    private int[][] choices;
    private String[] choices2;
    private int rank;
    private String text;
    private String[] lines;
    private int lineIndex;
    private int pageCount;
    private int pageIndex;
    private MenuScreen parent;
    private String key;
    private int messageType;
    private UnitData font;
    private int[] costs;
    private boolean dirty;
    private int messageTimer;
    private int[] buildingIds;
    private int[] bounds;
    private int[][] cells;
    private Vector items;
    private Vector entries;
    private boolean[] flags;
    private int[] eventIds;
    private int[] counters;
    private String[] names;
    private int rowCount;
    private Animation[] eventAnims;
    private int phase;
    private int animIndex;
    private int firstVisible;
    private String[] captions;
    private long[] maxValues;
    private long[] currentValues;
    private int activeLayer;
    private int[][][] groupedIndices;
    public int selectedItem;
    public int portrait;
    public Site site;
    public Staff staff;
    public HotelData hotelData;
    public FacilityData facilityData;
    public GuestData guestData;
    public ItemData itemData;
    public RoomData roomData;
    public int[] params;
    public Event event;
    public int cellX;
    public int cellY;
    private int budget = 0;
    private int accumulated = 0;
    private int pendingAction = -1;
    public int choice = -1;
    private boolean visible;
    public int mode;
    private int cursor;
    private int originX;
    private int originY;

    public MenuScreen() {
        super(4);
        visible = true;
    }

    public MenuScreen(int mode) {
        super(4);
        this.mode = mode;
        cursor = 0;
        visible = true;
    }

    public MenuScreen(int mode, int originX, int originY) {
        super(4);
        this.mode = mode;
        this.originX = originX;
        this.originY = originY;
        cursor = 0;
        visible = true;
    }

    public static MenuScreen createMessage(int type, String s) {
        GameState state = GameState.getInstance();
        String text = GameState.texts[type];
        // Fields are tab separated: face, message type, then one field per displayed line. At
        // least three fields are needed, or building lines fails. A null s leaves the template
        // unchanged.
        String[] parts = StringUtils.split(s != null ? StringUtils.replaceTokens(text, s) : text, "\t", true);
        int face = Integer.parseInt(parts[0]);
        // A face of -1 means the one stored in save.values[8]. If that is also -1, face 0 is used.
        if (face == -1) {
            face = state.save.values[8];
        }
        int faceId = face == -1 ? 0 : face;
        MenuScreen m = new MenuScreen();
        m.key = s;
        m.mode = 0;
        m.originX = 0;
        m.originY = 0;
        m.cursor = 0;
        m.portrait = faceId;
        // Both leading fields must be plain integers, or parseInt throws.
        m.messageType = Integer.parseInt(parts[1]);
        m.lines = new String[parts.length - 2];
        System.arraycopy(parts, 2, m.lines, 0, parts.length - 2);
        m.lineIndex = 0;
        m.panel = new TextBox((byte) 0);
        m.panel.setSize(172.0F, 60.0F);
        m.panel.alignCenter();
        m.panel.setColor(Graphics.rgb(0x25, 0x23, 0x36));
        m.panel.setPadding(4);
        m.panel.setText(m.lines[m.lineIndex]);
        return m;
    }

    private final void drawRows(Graphics g, int p) {
        // Each row is 25 px tall, plus 3 px of border. For example, 4 rows give a 103 px box.
        int h = this.choices.length * 25 + (9 - 6);

        // p selects one of three box widths, so only 0 to 2 are valid.
        int w = (new int[]{82 + (0), 75 + (0), 42 + (0)})[p];
        int x = 0;
        int y = 0;
        // The box is moved left or up so that its right or bottom edge stays on the board.
        if (g.getOriginX() + w > Board.getWidth()) {
            x = Board.getWidth() - w - g.getOriginX();
        }
        if (g.getOriginY() + h > Board.getHeight()) {
            y = Board.getHeight() - h - g.getOriginY();
        }

        g.setColor(Graphics.rgb(51, 25, 18));
        // Width and height scale with animFrame, so the box grows over three frames and reaches
        // full size at animFrame 3.
        g.fillRect(x, y, w * this.animFrame / 3, h * this.animFrame / 3);

        g.setColor(Graphics.rgb(108, 57, 46));
        g.fillRect(x, y, (w - 1) * this.animFrame / 3, (h - 1) * this.animFrame / 3);

        g.setColor(Graphics.rgb(90, 43, 32));
        g.fillRect(x, y, (w - 1) * this.animFrame / 3, 0);

        for (int i = 0; i < this.choices.length; i++) {
            int[] xi = this.choices[i];

            // Sprite scale follows the same growth: 1000 at animFrame 3.
            int h2 = (1000) * this.animFrame / 3;
            GameState.drawSprite(g, x + 1, y + 1 + i * 25, Game.sprites.frames[26],
                    Game.sprites.bitmap, p * 2 + ((i == this.cursor ? 1 : 0)), h2, h2);

            int x1 = x + 5 + 5;
            if (p == 0) {
                x1 += 10;
            }
            int rowY = y + 5 + i * 25;
            int textY = rowY + 3;
            int textX;

            if (this.mode == 2) {
                int icon = 0;
                // Labels not listed here fall back to icon 0, the same as label 9.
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
                GameState.drawIcon(g, x1 - 16,
                        rowY - ((i == this.cursor ? 1 : 0)), Game.sprites.frames[15], icon, 18 + 1,
                        18 + 1);

                textX = w / 2 + x + 9;

                // The low bits of the tag carry the row index. Mode 2 rows register as area 8 and
                // other modes as area 9.
                TouchArea.register(g, 8, x, y + i * 25, w, 25, 0x20000 | i);
            } else {
                textX = x1;
                if (this.mode == 14) {
                    textX -= 4;
                }
                if (this.mode == 43) {
                    textX -= 6;
                }

                TouchArea.register(g, 9, x, y + i * 25, w, 25, 0x20000 | i);
            }

            if (i == this.cursor) {
                // The cursor row's text is lifted 1 px, the same as its icon.
                textY--;
            }

            // 文字
            if (xi[1] == 0) {
                g.setColor(Graphics.rgb(104, 120, 131));
            } else {
                g.setColor(Graphics.rgb(2, 10, 28));
            }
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
                // Each scan stops at the first entry that sets the mark.
                for (int j = 0; j < Game.buildings.length && (!has_suc); j++) {
                    if (Game.buildings[j] != null) {
                        has_suc = Game.buildings[j].isNew;
                    }
                }
            }
            if (t == 13) {
                for (int j = 0; j < Game.guests.length && (!has_suc); j++) {
                    // Only active guests count.
                    if ((Game.guests[j] != null) && (Game.guests[j].isActive())) {
                        has_suc = Game.guests[j].isNew;
                    }
                }
            }

            if (t == 14) {
                for (int j = 0; j < Game.shopItems.length && (!has_suc); j++) {
                    if (Game.shopItems[j] != null) {
                        // A shop entry marks the row only when it is unlocked and still in stock.
                        if ((Game.shopItems[j].unlocked) && (Game.shopItems[j].stock > 0)) {
                            has_suc = true;
                        } else {
                            has_suc = false;
                        }
                    }
                }
            }
            if (t == 15) {
                for (int j = 0; j < Game.investments.length && (!has_suc); j++) {
                    if (Game.investments[j] != null) {
                        has_suc = Game.investments[j].isNew;
                    }
                }
            }
            if ((t == 10) || (t == 21)) {
                for (int j = 0; j < Game.compatEntries.length && (!has_suc); j++) {
                    if (Game.compatEntries[j] != null) {
                        has_suc = Game.compatEntries[j].isNew;
                    }
                }
            }

            // Label 10 also checks guide entries once bit 8 of record value 6 is set. If the mark
            // is already on, this scan is skipped.
            if (((t == 10) || (t == 18)) && (BitOps.hasBits(Game.record.values[6], 8))) {
                for (int j = 0; j < Game.guideEntries.length && (!has_suc); j++) {
                    if (Game.guideEntries[j] != null) {
                        has_suc = Game.guideEntries[j].isNew;
                    }
                }
            }
            if (has_suc) {
                Game.sprites.drawMark(g, x1 - 18, rowY - 1, 45);
            }

            // 光标
            if ((i == this.cursor) && (GameState.isActiveFor(this))) {
                int offx = 0;
                if (p == 2) {
                    offx = 3;
                }
                // Boxes on the left half get the arrow on their right side, and the others get it
                // on their left.
                if (x < 120) {
                    Game.sprites.frames[0].drawAt(g, offx + (x + 1 + w + 1), rowY + 8, Game.sprites.bitmap);
                } else {
                    Game.sprites.frames[1].drawAt(g, x - 2, rowY + 8, Game.sprites.bitmap);
                }
            }
        }
    }

    /**
     * Only x[4], x[5] and x[6] are read, so x needs at least seven entries.
     */
    private static final void drawBadge(Graphics g, int[] x, int r_, int g_, int b_) {
        TouchArea.register(g, 12, x[5] + 2, x[4] + 1, 3, x[6] - x[4] - 2 + (0),
                0x40000, IntArrays.wrap(new int[]{r_, g_, b_}));
    }

    private final int[] layoutText(Graphics g, String s, int x, int y,
            int width, int height, boolean draw) {
        return Game.drawLayout(g, s, x, y, width, height, draw, this, animTick);
    }

    public static final MenuScreen createSummary(int type, String s) {
        String text = StringUtils.replaceTokens(GameState.getInstance().notices[type], s);
        MenuScreen m = new MenuScreen();
        m.mode = 9;
        m.originX = 0;
        m.originY = 0;
        m.cursor = 0;

        m.text = text;
        m.panel = new TextBox();
        m.panel.setSize(146.0F, 106.0F);
        m.panel.setColor(Graphics.rgb(0x25, 0x23, 0x36));
        m.panel.setPadding(6);
        m.panel.setText(text);

        // Measuring must come before getTextHeight, which the page count below depends on.
        m.panel.measure();
        m.pageIndex = 0;
        // 每行 18 像素，每页 6 行
        m.pageCount = ((m.panel.getTextHeight() + 6) / 18 + 5) / 6;
        return m;
    }
}
