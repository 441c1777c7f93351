package game;

import android.os.Build;
import board.Tile;
import board.Tile2;
import board.TileMap;
import board.Unit;
import data.Badge;
import data.Crop;
import data.Entity;
import data.ItemData;
import data.MapData;
import data.Notice;
import data.RoomData;
import data.Scoreboard;
import data.Stage;
import data.UnitData;
import data.Zone;
import game.menu.BootForm;
import game.menu.CityPanel;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.data.FileCache;
import ralrarex.android.data.HttpFetcher;
import ralrarex.android.io.PackedRecord;
import ralrarex.android.io.StringUtils;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.ImageArchive;
import ralrarex.android.ui.Sprite;
import ralrarex.util.ServerUrls;

/**
 * The hub of the game: the data tables, the two save records and the helpers the screens share.
 * The system record (slot 0, entry 0) holds settings, save summaries and records; the game record
 * (entries 1 to 4) holds one game.
 */
public final class GameState {
	private static GameState instance;
	private static final Random random = new Random();

	/** File names per slot; slot 1 is the read-only game data, entry 4 the UI sprite sheet. */
	public static final String[][] tabNames = { {}, { "data", "title", "data2", "anim", "sheet", "marquee", "icon", "frame", "city", "font", "data10", "layers", "tile" } };
	/** Parts of the UI sprite sheet restarted at frame 0, and parts held at frame 1. */
	public static final int[] slotFlags = { 0 }, levelIds = { 1 };
	/** talk.txt entries: face, next entry, then one text per page. */
	public static String[] sharedTexts;
	/** Soft-key captions by command number: 2 back, 3 save, 4 menu, 6 site, 7 grid, 12 swap, 13 clear. */
	public static final String[] labelTexts = { "", "确定", "返回", "保存", "菜单", "", "网站", "网格", "", "", "", "", "切换", "解除" };
	/** Holder names of the two high scores before any is set. */
	public static final String[] defaultTexts = { "---", "---" };
	public static final String deviceName = Build.MODEL;

	/** Template of the game record: children, ints, longs, strings, blobs. */
	public static final PackedRecord[] defaultUnits = new PackedRecord[0];
	public static final int[] statusFlags = new int[48];
	public static final long[] maxValues = new long[2];
	public static final String[] emptyMessages = { "", "", "", "", "", "" };
	public static final byte[][] bufferSizes = new byte[8][0];

	/** The four grid directions; bit i of a road frame is direction i. */
	public static final int[][] directionOffsets = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };

	public Screen gameInfo = new BootForm();
	/** The map screen (set by whoever creates it). */
	public CityPanel statusInfo;
	/** System record (settings, save summaries, records). */
	public PackedRecord graphicsCache;
	/** The game being played, null before one is started or loaded. */
	public PackedRecord gameData;
	public TileMap mapData;
	/** Every walking guest and staff member. */
	public Vector units = new Vector();
	/** Dialogs waiting for the map screen: Object[]{int[] script row, Integer icon, String text}. */
	public Vector pendingDialogs = new Vector();

	public String[] helpPages, eventMessages, characterNames, newsTitles, newsBodies;
	public int[] newsIds, baseCosts;
	public MapData[] events;
	public ItemData[] characterList;
	public Stage[] stages;
	public UnitData[] unitDefs;
	public Badge[] badges;
	public Crop[] crops;
	public Zone[] shopItems;
	public Notice[] characterTypes;
	public Scoreboard[] scoreboards;
	public RoomData[] companyList;
	/** sprites: the UI sheet (slot 1 entry 4: window parts, arrows, cursors, icons). */
	public Sprite titleSprite, fontSprite, iconSprite, lineupSprite, tileSprite, marqueeSprite, frameSprite, sprites;
	public ImageArchive nearImage, cityImage;

	private GameState() {
		FileCache.setFileNames(tabNames[1]);
	}

	public static GameState getInstance() {
		if (instance == null)
			instance = new GameState();
		return instance;
	}

	// ---- boot and save records

	/** ints: [0] data version, [3]/[4] BGM/SE level, [5] boots until the server check, [6..9] save dates. */
	private static PackedRecord systemRecord() {
		return new PackedRecord(null, new int[32], new long[2], new String[12], new byte[6][0]);
	}

	/** Reads the system record; false when there is none yet (first launch) or it is unreadable. */
	public boolean isReady() {
		try {
			PackedRecord r = systemRecord();
			r.parseFrom(FileCache.read(0, 0));
			graphicsCache = r;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A fresh system record: default levels, no save in any slot, a server check due. */
	public void initialize() {
		graphicsCache = systemRecord();
		int[] v = graphicsCache.ints;
		v[3] = 3;
		v[4] = 3;
		v[6] = v[7] = v[8] = v[9] = -1;
		for (int i = 0; i < graphicsCache.strings.length; i++)
			graphicsCache.strings[i] = i < defaultTexts.length ? defaultTexts[i] : "";
	}

	/** Writes the system record. */
	public void saveGame() {
		FileCache.forSlot(0).writeEntry(0, graphicsCache.toByteArray());
	}

	/** The boot's authentication request; with no licence the fetch throws. */
	public static byte[] requestData(String id, String kind) throws IOException {
		return HttpFetcher.fetch(ServerUrls.registUrl + "&ver=102&id=" + id + "&kind=" + kind, null, false);
	}

	/** The message of the last failed request. */
	public static String statusText() {
		String s = HttpFetcher.errorMessage;
		return s != null ? s : HttpFetcher.errorCode == -98 ? "服务器错误。" : "请确认通信信号状态。";
	}

	// ---- data tables

	private static final Class[] tableTypes = { Badge.class, ItemData.class, Stage.class, MapData.class, UnitData.class };

	/** Re-indexes records by their own index; type picks the element class (0 Badge … 4 UnitData). */
	public static Object[] resizeTo(Object[] a, int type) {
		int n = 0;
		for (int i = 0; i < a.length; i++)
			n = maxInt(n, ((Entity) a[i]).index + 1);
		Object[] r = (Object[]) java.lang.reflect.Array.newInstance(tableTypes[type], n);
		for (int i = 0; i < a.length; i++)
			r[((Entity) a[i]).index] = a[i];
		return r;
	}

	/** "1,2,3" to {1, 2, 3}; empty text gives an empty array. */
	public static int[] parseIntArray(String s) {
		String[] v = StringUtils.split(s, ",", true);
		int[] r = new int[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = Integer.parseInt(v[i]);
		return r;
	}

	/** A stage id made effective: a part (maxScore set) stands for the stage it belongs to. */
	public Stage resolveStage(Stage s) {
		return s != null && s.maxScore >= 0 ? stages[s.maxScore] : s;
	}

	/** Marks efficacy i as found (posting its message) and as new or not. */
	public void grantSkill(int i, boolean isNew) {
		characterTypes[i].setHandled(1);
		characterTypes[i].visible = isNew;
	}

	/** Tunable i of strtbl.txt, one number a line. */
	public int param(int i) {
		return Integer.parseInt(MapData.lines[i]);
	}

	/** Queues one dialog per row of an event script; a text also shows as a message with that icon. */
	public void startEvent(int[][] script, String text, Object unused, int icon) {
		for (int i = 0; i < script.length; i++)
			pendingDialogs.addElement(new Object[] { script[i], new Integer(icon), text == null ? "" : text });
	}

	// ---- time of the current game: ints[0..3] = year, month, week, seconds of the day

	/** Seconds into the month: week × 86400 + seconds of the day. */
	public int currentTicks() {
		return gameData.ints[2] * 86400 + gameData.ints[3];
	}

	public static boolean isNightHour(int ticks) {
		int h = ticks % 86400 / 3600;
		return h < 6 || h >= 18;
	}

	public boolean isNight() {
		return isNightHour(currentTicks());
	}

	/** Season of a month (0 = January): 0 spring, 1 summer, 2 autumn, 3 winter. */
	public static int tierOf(int month) {
		return (month + 10) % 12 / 3;
	}

	// ---- map geometry

	/** Pixel origin of a cell's 60×30 diamond. */
	public static int tileX(int col, int row) {
		return (col - row) * 30;
	}

	public static int tileY(int col, int row) {
		return (col + row) * 15;
	}

	/** The cell whose diamond holds a map pixel, as {col, row}. */
	public int[] screenToTile(int x, int y) {
		float u = (x - 30) / 30.0f, v = (y - 15) / 15.0f;
		return new int[] { (int) Math.floor((u + v) / 2 + 0.5f), (int) Math.floor((v - u) / 2 + 0.5f) };
	}

	/** The centre of a cell in map pixels. */
	public int[] addressOf(int col, int row) {
		return new int[] { tileX(col, row) + 30, tileY(col, row) + 15 };
	}

	/** The cells from a search's start to (col, row), or null when it was not reached. */
	public int[][] findRoute(int[][][] nodes, int col, int row) {
		if (nodes[row][col][0] == Integer.MAX_VALUE)
			return null;
		Vector v = new Vector();
		for (int[] n = nodes[row][col]; n != null; n = n[4] == -1 ? null : nodes[n[5]][n[4]])
			v.insertElementAt(new int[] { n[2], n[3] }, 0);
		int[][] r = new int[v.size()][];
		v.copyInto(r);
		return r;
	}

	/** The cells a search reached. */
	public Tile[] collectTiles(Tile[] cells, int[][][] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < cells.length; i++)
			if (sumAt(nodes, cells[i].col, cells[i].row)[0] < Integer.MAX_VALUE)
				v.addElement(cells[i]);
		return toTileArray(v);
	}

	/** The search node of a cell: [0] cost, [4]/[5] previous cell. */
	public int[] sumAt(int[][][] nodes, int col, int row) {
		return nodes[row][col];
	}

	/** The map text's first line is a header that the game does not use. */
	public static void loadHeader(String line) {
	}

	/** A later icon id wins over an earlier one; an empty slot takes any. */
	public static boolean compareRank(int slot, int current) {
		return current == -1 || slot >= current;
	}

	/** Takes a unit off the map. */
	public void releaseUnit(Unit unit) {
		units.removeElement(unit);
	}

	public static Tile2[] toArray(Vector v) {
		Tile2[] r = new Tile2[v.size()];
		v.copyInto(r);
		return r;
	}

	public static Tile[] toTileArray(Vector v) {
		Tile[] r = new Tile[v.size()];
		v.copyInto(r);
		return r;
	}

	// ---- input and small helpers

	/** True when the soft key showing labelTexts[command] was pressed (left key bit 21, right 22). */
	public static boolean isKeyPressed(int command) {
		Display d = Display.getInstance();
		String s = labelTexts[command];
		return d.isPressed(1 << 21) && s.equals(d.getLeftLabel()) || d.isPressed(1 << 22) && s.equals(d.getRightLabel());
	}

	public static int randomBelow(int n) {
		return random.nextInt(n);
	}

	public static int maxInt(int a, int b) {
		return a > b ? a : b;
	}

	public static int minInt(int a, int b) {
		return a < b ? a : b;
	}

	public static int clampRange(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return i;
		return -1;
	}

	// ---- window drawing (240×240 layout)

	/** A window of w×h centred in the layout, with its title in the top band. */
	public void drawWindow(ColorUtil g, int w, int h, int style, String title) {
		int x = 120 - w / 2, y = 120 - h / 2;
		g.setColor(ColorUtil.rgb(63, 20, 120));
		g.fillRect(x, y, w, h);
		g.setColor(ColorUtil.rgb(240, 232, 250));
		g.fillRect(x + 2, y + 16, w - 4, h - 18);
		g.setColor(ColorUtil.rgb(255, 255, 255));
		g.drawString(title, x + 6, y + 13);
	}

	public void drawInnerBox(ColorUtil g, int x1, int y1, int x2, int y2) {
		g.setColor(ColorUtil.rgb(160, 140, 190));
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(ColorUtil.rgb(255, 255, 255));
		g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
	}
}
