package game;

import android.os.Build;
import board.FormState;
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
import game.menu.GameLoop;
import game.menu.MenuScreen;
import game.menu.TitleForm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.data.FileCache;
import ralrarex.android.data.HttpFetcher;
import ralrarex.android.io.DataArchive;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.PackedRecord;
import ralrarex.android.io.StringUtils;
import ralrarex.android.screen.Screen;
import ralrarex.android.screen.ScreenManager;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.ScreenLock;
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
	/** Soft-key captions by command number: 2 back, 3 save, 4 menu, 6 site, 7 grid, 8 sort, 9 rename, 10 info, 11 pairs, 12 swap, 13 clear. */
	public static final String[] labelTexts = { "", "确定", "返回", "保存", "菜单", "", "网站", "网格", "排序", "命名", "信息", "相性", "切换", "解除" };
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
	public static final int[][] directionOffsets = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } }, neighborOffsets = directionOffsets;
	/** The direction code of each neighbour of neighborOffsets. */
	public static final int[] priorityTable = { 0, 1, 2, 3 };
	/** Accounts categories 0-6 (the eighth column of the income table is the visitor count). */
	public static final String[] expenseLabels = { "购买物品", "住宿费", "建设费", "维护费", "设施费", "奖金", "投资" };
	/** Per category and for the total row: bit 1 = has income, bit 2 = has expenses. */
	public static final int[] expenseCategories = { 2, 1, 2, 2, 1, 1, 2, 3 };
	/** Share of passers-by per month (0 = January), 0-100. */
	private static final int[] monthRates = { 60, 40, 70, 60, 90, 50, 70, 100, 60, 70, 40, 80 };

	public Screen gameInfo = new BootForm();
	/** The title screen with the start menu, shown after the boot. */
	public Screen mainScreen = new TitleForm();
	/** The map screen, made with the hub. */
	public CityPanel statusInfo;
	/** System record (settings, save summaries, records). */
	public PackedRecord graphicsCache;
	/** The game being played, null before one is started or loaded. */
	public PackedRecord gameData;
	/** Which pair of save entries the game uses: manual entry 1 + saveSlot, auto entry 3 + saveSlot. */
	public int saveSlot;
	/** What the last game save was doing, for its error message. */
	public String saveInfo = "";
	public TileMap mapData;
	/** Every walking guest and staff member. */
	public final Vector units = new Vector();
	/** Dialogs waiting for the map screen: Object[]{int[] script row, Integer icon, String message}. */
	public Vector pendingDialogs = new Vector();
	/** The windows the event code opened that are still up. */
	public final Vector dialogs = new Vector();
	/** Today's arrivals, int[5]{guest type, passes to wait, investment plan or -1, land slot flag, phase flag}. */
	public final Vector layout = new Vector();
	/** Events called later (board.FormState). */
	public final Vector scheduled = new Vector();
	/** World news waiting to be handled, Object[]{int[]{kind, index}, int[]{passes to wait}}. */
	public final Vector queue = new Vector();
	/** Map dust effects, int[]{x, y, frame}; a negative frame starts later. */
	public final Vector effects = new Vector();
	/** Groups of guests walking in together on the first day (none in this game). */
	public final Vector groups = new Vector();
	/** Stay log, int[]{minute of the day, guest type, 0 check-in / 1 paid / 2 stays on / 3 month, value}, newest first. */
	public final Vector historyLog = new Vector();
	/** Accounts [0] this month, [1] this year; [t][0] income, [t][1] expenses by category; [t][0][7] visitors. */
	public final long[][][] statTables = new long[2][2][8];
	/** Target guest groups (guest type or -1); the same slots come first in the day's arrivals. */
	public final int[] slots = { -1, -1, -1 };
	/** Guests of each type expected today; per shop item, the stock; per facility type, builds left. */
	public int[] visitCounts, goodsStock, buildLimits;
	/** Trophies, each won by its event when its condition holds. */
		/** What the pointer is over on the map, found again every pass. */
	public int hoverIndex = -1, hoverX = -1, hoverY = -1;
	public Object hoverTarget;
	/** Season of the loaded city image. */
	public int mapId;
	/** The keys of the key pad: keys[i] is key bit i. */
	public final Key softKeys = new Key(0);

	public String[] helpPages, eventMessages, characterNames, newsTitles, newsBodies;
	public int[] newsIds, baseCosts;
	public MapData[] events;
			/** The guest types and facility types (data.ItemData, data.Stage). */
	public ItemData[] guestTypes;
	public Stage[] facilityTypes;
	public UnitData[] unitDefs;
	public Badge[] badges;
	public Crop[] crops;
	public Zone[] shopItems;
	public Notice[] characterTypes;
	public Scoreboard[] scoreboards;
	public RoomData[] companyList;
	/** sprites: the UI sheet (slot 1 entry 4: window parts, arrows, cursors, icons). */
	public Sprite titleSprite, fontSprite, iconSprite, lineupSprite, tileSprite, marqueeSprite, frameSprite, sprites;
	/** The sheets by use, set from the loaded ones when a game starts (bindSheets). */
	public Sprite charaSprites, faceSprites, covers, effectSheet, iconSheet, board, clocks;
	/** The map sheet (facility images below 100) and the season's city image (the others). */
	public Sprite nearImage, cityImage;
	/** The 24-pixel header of the map screen and its canvas (made by the map screen). */
	public Sprite surface;
	public ColorUtil canvas;

	/** Map draw rows float[]{layer, key, depth, sprite, frame, x, y, shaded}. */
	private final Vector actions = new Vector();
	/** The window made for each queued dialog row. */
	private final Hashtable windows = new Hashtable();
	/** Map messages Object[]{Integer icon, String text, int[]{age}}, oldest first. */
	private final Vector messages = new Vector();
	private String hint;
	private int hintIcon, lastViewMode = -1;
	private byte[][] tracks;

	private GameState() {
		FileCache.setFileNames(tabNames[1]);
		softKeys.keys = new Key[12];
		for (int i = 0; i < 12; i++)
			softKeys.keys[i] = new Key(1 << i);
	}

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
			instance.statusInfo = new CityPanel();
		}
		return instance;
	}

	/** A key of the key pad. */
	public static final class Key {
		private final int bits;
		public Key[] keys;

		Key(int bits) {
			this.bits = bits;
		}

		/** Lets go of the key, so a press held into the next window does not act there too. */
		public void reset() {
			Display.getInstance().releaseKey(bits);
		}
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

	/** Best final score and the most money within the fifteen years (system record longs 0 and 1). */
	public long bestScore() {
		return graphicsCache.longs[0];
	}

	public void setBestScore(long score) {
		graphicsCache.longs[0] = score;
	}

	public long currentTime() {
		return graphicsCache.longs[1];
	}

	// ---- the game record: ints [0..3] year, month, week, seconds; longs [0] money, [1] most money;
	// strings [0] inn name, [1] land slots; blobs [0] map, [1] walkers, [2] guest types, [3] facility
	// types, [4] travel guides, [5] plans, items and trophies, [6] lists, [7] events seen

	/** Starts a new game in save slot slot (0 or 1) for the inn name. */
	public void newGame(String name, int slot) {
		startSession(new PackedRecord(defaultUnits, statusFlags, maxValues, emptyMessages, bufferSizes), slot);
		int[] v = gameData.ints;
		v[8] = v[30] = -1;
		v[4] = tileX(29, 29) + 30;
		v[5] = tileY(29, 29) + 15;
		v[7] = 60;
		v[37] = 1;
		gameData.longs[0] = gameData.longs[1] = 300000;
		gameData.strings[0] = name;
		for (int i = 0; i < events.length; i++)
			if (events[i] != null)
				events[i].flags &= ~1;
		for (int i = 0; i < guestTypes.length; i++)
			if (guestTypes[i] != null)
				guestTypes[i].reset();
		for (int i = 0; i < facilityTypes.length; i++) {
			Stage s = facilityTypes[i];
			if (s == null)
				continue;
			s.status = s.hasFlag(1) ? 1 : 0;
			s.hitCount = s.missCount = s.pendingCount = s.scoreBase = s.maxTime = s.cooldown = 0;
			s.income = -1;
			s.dirty = false;
			s.slotCounts = s.waveTypes.clone();
			s.buildingFlags = new byte[unitDefs.length];
			s.extraData = new int[characterTypes.length];
		}
		for (int i = 0; i < unitDefs.length; i++)
			unitDefs[i].reset();
		for (int i = 0; i < badges.length; i++)
			badges[i].obtained = false;
		for (int i = 0; i < scoreboards.length; i++)
			scoreboards[i].reset();
		for (int i = 0; i < crops.length; i++) {
			Crop c = crops[i];
			c.progress = c.harvestCount = c.stageCount = 0;
			c.state = 0;
			c.ready = false;
			c.setState(c.hasFlag(1) ? 1 : 0);
		}
		mapData = new TileMap();
		mapData.load(MapData.lines[0] + "\n" + MapData.lines[1]);
		triggerEvent(0, name, null);
	}

	/** Continues the game of save entry 1-4; false when the entry holds none or cannot be read. */
	public boolean loadGame(int entry) {
		try {
			PackedRecord r = new PackedRecord(defaultUnits, statusFlags, maxValues, emptyMessages, bufferSizes);
			r.parseFrom(FileCache.forSlot(0).readEntry(entry));
			if (r.blobs[0].length == 0)
				return false;
			startSession(r, (entry - 1) % 2);
			InputStream in = new ByteArrayInputStream(r.blobs[7]);
			for (int i = 0; i < events.length; i++)
				if (events[i] != null)
					events[i].flags = events[i].flags & ~1 | DataStreams.readByte(in) & 1;
			in = new ByteArrayInputStream(r.blobs[2]);
			for (int i = 0; i < guestTypes.length; i++)
				guestTypes[i].readState(in);
			readInts(in, visitCounts);
			in = new ByteArrayInputStream(r.blobs[3]);
			for (int i = 0; i < facilityTypes.length; i++)
				if (facilityTypes[i] != null) {
					facilityTypes[i].extraData = new int[characterTypes.length];
					facilityTypes[i].readState(in);
				}
			in = new ByteArrayInputStream(r.blobs[4]);
			// reset may start a guide's period, which moves its release month: the saved one stays.
			int release = r.ints[38];
			for (int i = 0; i < scoreboards.length; i++) {
				scoreboards[i].reset();
				scoreboards[i].readState(in);
			}
			r.ints[38] = release;
			in = new ByteArrayInputStream(r.blobs[5]);
			for (int i = 0; i < crops.length; i++) {
				Crop c = crops[i];
				c.state = DataStreams.readByte(in);
				c.ready = DataStreams.readBoolean(in);
				c.progress = DataStreams.readInt(in);
				c.bonusLevel = DataStreams.readInt(in);
				c.harvestCount = DataStreams.readInt(in);
				c.stageCount = DataStreams.readInt(in);
			}
			for (int i = 0; i < unitDefs.length; i++) {
				UnitData u = unitDefs[i];
				u.reset();
				u.currentValue = DataStreams.readInt(in);
				u.bias = DataStreams.readInt(in);
				u.hitCount = DataStreams.readInt(in);
				u.elapsed = DataStreams.readInt(in);
				u.owned = DataStreams.readInt(in);
				u.useCount = DataStreams.readInt(in);
			}
			for (int i = 0; i < badges.length; i++)
				badges[i].obtained = DataStreams.readBoolean(in);
			in = new ByteArrayInputStream(r.blobs[6]);
			readInts(in, slots);
			readInts(in, goodsStock);
			readInts(in, buildLimits);
			for (int t = 0; t < 2; t++)
				for (int k = 0; k < 2; k++)
					for (int i = 0; i < 8; i++)
						statTables[t][k][i] = DataStreams.readLong(in);
			for (int n = DataStreams.readShort(in); n > 0; n--)
				historyLog.addElement(readInts(in, new int[4]));
			for (int n = DataStreams.readShort(in); n > 0; n--)
				layout.addElement(readInts(in, new int[5]));
			for (int n = DataStreams.readShort(in); n > 0; n--) {
				int[] f = readInts(in, new int[5]);
				FormState task = new FormState(f[0], f[1], f[2], f[3], DataStreams.readString(in), null);
				task.extra = f[4];
				scheduled.addElement(task);
			}
			mapData = new TileMap();
			mapData.load(MapData.lines[0] + "\n" + MapData.lines[1]);
			mapData.readState(new ByteArrayInputStream(r.blobs[0]));
			in = new ByteArrayInputStream(r.blobs[1]);
			for (int n = DataStreams.readShort(in); n > 0; n--) {
				Unit u = new Unit(DataStreams.readByte(in), DataStreams.readShort(in));
				u.mode = DataStreams.readByte(in);
				u.flags = DataStreams.readInt(in);
				u.groupId = DataStreams.readShort(in);
				u.x = DataStreams.readShort(in);
				u.y = DataStreams.readShort(in);
				u.state = DataStreams.readByte(in);
				u.activity = DataStreams.readByte(in);
				u.arriveTime = DataStreams.readInt(in);
				u.departTime = DataStreams.readInt(in);
				u.scheduleTime = DataStreams.readInt(in);
				u.stayDays = DataStreams.readShort(in);
				u.money = DataStreams.readInt(in);
				u.cell = mapData.getTileAt(u.x, u.y);
				// A passer-by's way is not kept: it leaves.
				if (u.mode == 0)
					u.queueIdle();
				units.addElement(u);
			}
			mapData.rebuild();
			// The walkers' links come back from the objects that hold them.
			for (int i = 0; i < mapData.objects.size(); i++) {
				Tile2 t = (Tile2) mapData.objects.elementAt(i);
				if (t.linkedUnit != null)
					t.linkedUnit.targetTile = t;
				for (int k = 0; k < t.units.size(); k++) {
					Unit u = (Unit) t.units.elementAt(k);
					if (t.resolveType().width == 0)
						u.room = t;
					else
						u.homeTile = t;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Clears what belongs to one game and takes r as the game record. */
	private void startSession(PackedRecord r, int slot) {
		gameData = r;
		saveSlot = slot;
		units.removeAllElements();
		pendingDialogs.removeAllElements();
		dialogs.removeAllElements();
		layout.removeAllElements();
		scheduled.removeAllElements();
		queue.removeAllElements();
		effects.removeAllElements();
		historyLog.removeAllElements();
		messages.removeAllElements();
		windows.clear();
		hint = null;
		for (int t = 0; t < 2; t++)
			for (int k = 0; k < 2; k++)
				for (int i = 0; i < 8; i++)
					statTables[t][k][i] = 0;
		slots[0] = slots[1] = slots[2] = -1;
		visitCounts = new int[guestTypes.length];
		goodsStock = new int[unitDefs.length];
		buildLimits = new int[facilityTypes.length];
		bindSheets();
	}

	/** The sheets the screens use under the names of their use, from the ones the boot loaded. */
	private void bindSheets() {
		charaSprites = lineupSprite;
		faceSprites = covers = marqueeSprite;
		effectSheet = clocks = sprites;
		iconSheet = iconSprite;
		board = frameSprite;
		if (nearImage == null) {
			nearImage = new Sprite(null, null);
			nearImage.load(FileCache.read(1, 12));
		}
	}

	private static int[] readInts(InputStream in, int[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = DataStreams.readInt(in);
		return a;
	}

	private static void writeInts(OutputStream out, int[] a) {
		for (int i = 0; i < a.length; i++)
			DataStreams.writeInt(out, a[i]);
	}

	/** Saves the game: to its manual entry, or with auto to its autosave entry; the system record keeps the summary. */
	public void saveGame(boolean auto) throws IOException {
		saveInfo = "map";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mapData.writeState(out);
		gameData.blobs[0] = out.toByteArray();
		saveInfo = "units";
		out.reset();
		DataStreams.writeShort(out, (short) units.size());
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			DataStreams.writeByte(out, (byte) u.kind);
			DataStreams.writeShort(out, (short) u.typeIndex);
			DataStreams.writeByte(out, (byte) u.mode);
			DataStreams.writeInt(out, u.flags);
			DataStreams.writeShort(out, (short) u.groupId);
			DataStreams.writeShort(out, (short) u.x);
			DataStreams.writeShort(out, (short) u.y);
			DataStreams.writeByte(out, (byte) u.state);
			DataStreams.writeByte(out, (byte) u.activity);
			DataStreams.writeInt(out, u.arriveTime);
			DataStreams.writeInt(out, u.departTime);
			DataStreams.writeInt(out, u.scheduleTime);
			DataStreams.writeShort(out, (short) u.stayDays);
			DataStreams.writeInt(out, u.money);
		}
		gameData.blobs[1] = out.toByteArray();
		saveInfo = "tables";
		out.reset();
		for (int i = 0; i < guestTypes.length; i++)
			guestTypes[i].writeState(out);
		writeInts(out, visitCounts);
		gameData.blobs[2] = out.toByteArray();
		out.reset();
		for (int i = 0; i < facilityTypes.length; i++)
			if (facilityTypes[i] != null)
				facilityTypes[i].writeState(out);
		gameData.blobs[3] = out.toByteArray();
		out.reset();
		for (int i = 0; i < scoreboards.length; i++)
			scoreboards[i].writeState(out);
		gameData.blobs[4] = out.toByteArray();
		out.reset();
		for (int i = 0; i < crops.length; i++) {
			Crop c = crops[i];
			DataStreams.writeByte(out, (byte) c.state);
			DataStreams.writeBoolean(out, c.ready);
			DataStreams.writeInt(out, c.progress);
			DataStreams.writeInt(out, c.bonusLevel);
			DataStreams.writeInt(out, c.harvestCount);
			DataStreams.writeInt(out, c.stageCount);
		}
		for (int i = 0; i < unitDefs.length; i++) {
			UnitData u = unitDefs[i];
			DataStreams.writeInt(out, u.currentValue);
			DataStreams.writeInt(out, u.bias);
			DataStreams.writeInt(out, u.hitCount);
			DataStreams.writeInt(out, u.elapsed);
			DataStreams.writeInt(out, u.owned);
			DataStreams.writeInt(out, u.useCount);
		}
		for (int i = 0; i < badges.length; i++)
			DataStreams.writeBoolean(out, badges[i].obtained);
		gameData.blobs[5] = out.toByteArray();
		saveInfo = "lists";
		out.reset();
		writeInts(out, slots);
		writeInts(out, goodsStock);
		writeInts(out, buildLimits);
		for (int t = 0; t < 2; t++)
			for (int k = 0; k < 2; k++)
				for (int i = 0; i < 8; i++)
					DataStreams.writeLong(out, statTables[t][k][i]);
		DataStreams.writeShort(out, (short) historyLog.size());
		for (int i = 0; i < historyLog.size(); i++)
			writeInts(out, (int[]) historyLog.elementAt(i));
		DataStreams.writeShort(out, (short) layout.size());
		for (int i = 0; i < layout.size(); i++)
			writeInts(out, (int[]) layout.elementAt(i));
		DataStreams.writeShort(out, (short) scheduled.size());
		for (int i = 0; i < scheduled.size(); i++) {
			FormState f = (FormState) scheduled.elementAt(i);
			writeInts(out, new int[] { f.targetId, f.hour, f.delay, f.slot, f.extra });
			DataStreams.writeString(out, f.first instanceof String ? (String) f.first : "");
		}
		gameData.blobs[6] = out.toByteArray();
		out.reset();
		for (int i = 0; i < events.length; i++)
			if (events[i] != null)
				DataStreams.writeByte(out, (byte) (events[i].flags & 1));
		gameData.blobs[7] = out.toByteArray();
		saveInfo = "write";
		int k = (auto ? 2 : 0) + saveSlot;
		FileCache.forSlot(0).writeEntry(1 + k, gameData.toByteArray());
		int[] v = gameData.ints;
		graphicsCache.ints[6 + k] = v[0] * 10000 + v[1] * 100 + v[2];
		graphicsCache.strings[2 + k + (auto ? 2 : 0)] = gameData.strings[0];
		graphicsCache.strings[4 + k + (auto ? 2 : 0)] = String.valueOf(gameData.longs[0]);
		saveInfo = "system";
		saveGame();
		saveInfo = "";
	}

	/** The end of the fifteen years: the most money is kept as a record. */
	public void commit() {
		if (graphicsCache.longs[1] < gameData.longs[1]) {
			graphicsCache.longs[1] = gameData.longs[1];
			graphicsCache.strings[1] = gameData.strings[0];
		}
		saveGame();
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

	public static int[][] parseGrid(String s) {
		return MapData.getInputStream(s);
	}

	/** A stage id made effective: a part (maxScore set) stands for the stage it belongs to. */
	public Stage resolveStage(Stage s) {
		return s != null && s.maxScore >= 0 ? facilityTypes[s.maxScore] : s;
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

	/** The monthly upkeep of every facility on the map (chips.txt column 28 per object). */
	public int getUpkeep() {
		int sum = 0;
		for (int i = 0; i < facilityTypes.length; i++)
			if (facilityTypes[i] != null)
				sum += facilityTypes[i].bossHp * mapData.objectsByType[i].size();
		return sum;
	}

	/** The inn's popularity: the popularity of every facility plus what its guests rate it. */
	public int computeTotal() {
		int sum = 0;
		for (int i = 0; i < mapData.objects.size(); i++) {
			Tile2 t = (Tile2) mapData.objects.elementAt(i);
			sum += t.getType().upgradeLimit + t.getDefenseValue();
		}
		return sum;
	}

	/** The travel guide the inn takes part in (the first one running), else 0. */
	public int getCurrentScoreboard() {
		for (int i = 0; i < scoreboards.length; i++)
			if (scoreboards[i].weekStarted)
				return i;
		return 0;
	}

	/** The guide whose judging month has come, or -1. */
	public int findNextWeek() {
		for (int i = 0; i < scoreboards.length; i++)
			if (scoreboards[i].weekStarted && scoreboards[i].weekStartTime >= scoreboards[i].weekOffset)
				return i;
		return -1;
	}

	/** Judges guide i: its count starts again and the result window opens. */
	public void finishWeek(int i) {
		if (i < 0)
			return;
		Scoreboard s = scoreboards[i];
		s.weekStartTime = 0;
		s.weekCount++;
		MenuScreen m = new MenuScreen(24);
		m.festival = s;
		open(m);
	}

	/** Each row of the grid is an event id that must have been seen. */
	public boolean meetsRequirements(int[][] grid) {
		for (int i = 0; i < grid.length; i++)
			if (!isFlagSet(grid[i][0]))
				return false;
		return true;
	}

	/** A trophy's condition {kind, value}: 0 money, 1 visitors, 2 popularity, 3 facilities, 4 years played. */
	public boolean isMet(int[] c) {
		long v = c[0] == 0 ? gameData.longs[0] : c[0] == 1 ? gameData.ints[22] : c[0] == 2 ? computeTotal() : c[0] == 3 ? mapData.objects.size() : gameData.ints[0];
		return v >= c[1];
	}

	// ---- events: events.txt gives each event its windows (cells: rows, see window) and the
	// events that follow it (links); an event script
	// (int[][]) is a list of event ids; flag 1 of an event = seen

	public boolean isFlagSet(int id) {
		return events[id].hasFlag(1);
	}

	/** Runs event id: args fill the <n> tokens of its texts (tab-separated); values see run. */
	public void triggerEvent(int id, String args, int[] values) {
		run(id, args, values, 0);
	}

	/** Runs each event of the script; returns the first window this opens, or null. */
	public MenuScreen startEvent(int[][] script, String args, Object values, int icon) {
		MenuScreen first = null;
		for (int i = 0; i < script.length; i++) {
			MenuScreen m = run(script[i][0], args, (int[]) values, icon);
			if (first == null)
				first = m;
		}
		return first;
	}

	public void execute(int[][] script, Object args, Object values, int icon) {
		startEvent(script, (String) args, values, icon);
	}

	/** The script that runs event id, and back. */
	public int[][] lookup(int id) {
		return new int[][] { { id } };
	}

	public int lookupName(int[][] script) {
		return script[0][0];
	}

	/** Marks the event seen, applies its values, queues its windows, then runs the events after it. */
	private MenuScreen run(int id, String args, int[] values, int icon) {
		MapData e = events[id];
		e.flags |= 1;
		for (int i = 0; i < badges.length; i++)
			if (badges[i].eventId == id)
				badges[i].obtained = true;
		// The advice (147) opens the menu whose bit of ints[6] it carries; other values are prize money.
		if (values != null && id == 147)
			gameData.ints[6] |= values[0];
		else if (values != null) {
			earnMoney(values[0]);
			record(0, 5, values[0]);
		}
		MenuScreen first = null;
		for (int i = 0; i < e.cells.length; i++) {
			int[] row = e.cells[i].clone();
			MenuScreen m = window(row, args);
			windows.put(row, m);
			pendingDialogs.addElement(new Object[] { row, new Integer(icon), "" });
			if (first == null)
				first = m;
		}
		for (int i = 0; i < e.links.length; i++) {
			MenuScreen m = run(e.links[i][0], args, null, icon);
			if (first == null)
				first = m;
		}
		return first;
	}

	/**
	 * The window of an event row: {talk.txt entry}, {news.txt entry, 1}, {evtmsgs.txt entry, 5} for
	 * its pictures, or an announcement that also does what it tells: {facility id, 17} can now be
	 * built, {guest type id, 35} starts coming, {efficacy id, 41} was found.
	 */
	private MenuScreen window(int[] row, String args) {
		int kind = row.length > 1 ? row[1] : 0;
		if (kind == 0)
			return MenuScreen.createMessage(row[0], args);
		if (kind == 1)
			return MenuScreen.createSummary(row[0], args == null ? "" : args);
		if (kind == 5)
			return MenuScreen.parse(eventMessages[row[0]], args);
		MenuScreen m = new MenuScreen(kind);
		if (kind == 17) {
			m.background = facilityTypes[row[0]];
			m.background.markDirty();
		} else if (kind == 35) {
			m.bounds2 = new int[] { row[0] };
			guestTypes[row[0]].setStage(1);
		} else
			m.frame = characterTypes[row[0]];
		return m;
	}

	/** Opens the window of a queued dialog row (the map screen calls it when no dialog is up). */
	public void openDialog(int[] row, boolean quiet) {
		MenuScreen m = (MenuScreen) windows.remove(row);
		open(m != null ? m : MenuScreen.createMessage(row[0], null));
	}

	private void open(MenuScreen m) {
		GameLoop.getInstance().addScreen(m);
		dialogs.addElement(m);
	}

	/** A line in the map's message list, with an icon of the icon sheet. */
	public void showMessage(int icon, String text) {
		messages.addElement(new Object[] { new Integer(icon), text, new int[1] });
		if (messages.size() > 3)
			messages.removeElementAt(0);
	}

	/** An instruction kept at the bottom of the map until clearHint. */
	public void showHint(String text, int icon) {
		hint = text;
		hintIcon = icon;
	}

	public void clearHint() {
		hint = null;
	}

	/** Queues world news {kind, index} for the map to handle after wait passes. */
	public void logEvent(int[] entry, int wait, Object unused) {
		queue.addElement(new Object[] { entry, new int[] { wait } });
	}

	/**
	 * Offers a new investment plan (news kind 17): kind 2 plans that bring a guest, kind 1 the
	 * others. Returns how many were offered (0 when none is left).
	 */
	public int spawnNext(boolean announce, boolean mark, int kind) {
		Vector v = new Vector();
		for (int i = 0; i < crops.length; i++) {
			Crop c = crops[i];
			if (c.state == 0 && (c.seasonId == -1 || c.stageCount < c.seasonId) && (c.maxHarvest != -1) == (kind == 2))
				v.addElement(c);
		}
		if (v.size() == 0)
			return 0;
		logEvent(new int[] { 17, ((Crop) v.elementAt(randomBelow(v.size()))).index }, 0, null);
		return 1;
	}

	/** Once a pass: handles one piece of world news, ages the messages. */
	public void tick() {
		for (int i = 0; i < queue.size(); i++) {
			Object[] q = (Object[]) queue.elementAt(i);
			if (--((int[]) q[1])[0] > 0)
				continue;
			queue.removeElementAt(i);
			int[] n = (int[]) q[0];
			// 17 a plan offered, 18 a plan whose rest is over (it comes back while it has runs left).
			Crop c = crops[n[1]];
			if (c.seasonId == -1 || c.stageCount < c.seasonId) {
				c.setState(1);
				showMessage(0, StringUtils.replaceTokens(n[0] == 17 ? "新的投资计划『<0>』" : "可以再次投资『<0>』", c.name));
			}
			break;
		}
		for (int i = messages.size() - 1; i >= 0; i--)
			if (++((int[]) ((Object[]) messages.elementAt(i))[2])[0] > 200)
				messages.removeElementAt(i);
	}

	/** After a pass: closed windows leave the dialog list; the most money is kept. */
	public void postUpdate() {
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (!ScreenManager.isActive((Screen) dialogs.elementAt(i)))
				dialogs.removeElementAt(i);
		gameData.longs[1] = Math.max(gameData.longs[1], gameData.longs[0]);
	}

	/** The screen option (ints[10]); the map is drawn again when it changes. */
	public int viewMode() {
		return gameData.ints[10];
	}

	public void refreshView(int mode) {
		if (mode != lastViewMode)
			statusInfo.resetDistances();
		lastViewMode = mode;
	}

	// ---- guests

	/** A stay-log line (type 3 starts a month); the log keeps the newest 60. */
	public void resetCounters(int type, int kind, int value) {
		historyLog.insertElementAt(new int[] { currentTicks() / 60, type, kind, value }, 0);
		if (historyLog.size() > 60)
			historyLog.removeElementAt(60);
	}

	/**
	 * Sets whether this is a rush month and counts today's guests of each type: one per 25
	 * points of the type's popularity (at least one), one more for a target group, twice as
	 * many in a rush month.
	 */
	public void setNightFlag(boolean rush) {
		for (int i = 0; i < guestTypes.length; i++) {
			ItemData t = guestTypes[i];
			int n = 0;
			if (t.isAvailable() && !t.isSpecial())
				n = maxInt(t.timeLeft / 25, 1) + (findSlot(i) != -1 ? 1 : 0);
			visitCounts[i] = rush ? n * 2 : n;
		}
	}

	public int findSlot(int type) {
		return indexOf(slots, type);
	}

	/** The inn is closed while it has no guest room. */
	public boolean isClosedDay() {
		return mapData.getObjectsByKind(0).length == 0;
	}

	/**
	 * A day guest walks in from the edge of the map to a gate, of a guest type weighted by
	 * popularity (kind 0 any type, else types of that kind). count adds a visitor, log a line to
	 * the stay log. False when no gate or no such type is there.
	 */
	public boolean tryVisit(int kind, boolean count, boolean log) {
		Tile2[] gates = mapData.getObjectsByKind(9);
		int total = 0;
		int[] w = new int[guestTypes.length];
		for (int i = 0; i < w.length; i++) {
			ItemData t = guestTypes[i];
			if (t.isAvailable() && !t.isSpecial() && (kind == 0 || t.kind == kind))
				total += w[i] = t.timeLeft;
		}
		if (gates.length == 0 || total == 0)
			return false;
		int n = randomBelow(total), type = 0;
		while (n >= w[type])
			n -= w[type++];
		int[][] z = mapData.threatZones[randomBelow(mapData.threatZones.length)];
		int[] p = z[randomBelow(z.length)];
		Tile2 gate = gates[randomBelow(gates.length)];
		Unit u = new Unit(1, type);
		u.placeAt(mapData.tiles[p[1]][p[0]]);
		u.arriveTime = u.scheduleTime = currentTicks();
		u.departTime = 20 * 3600;
		u.setTarget(2, gate.col, gate.row);
		units.addElement(u);
		if (count) {
			gameData.ints[22]++;
			statTables[0][0][7]++;
			statTables[1][0][7]++;
		}
		if (log)
			resetCounters(type, 0, 0);
		return true;
	}

	/** The walker of that kind using the facility at (col, row), or null. */
	public Unit findUnit(int col, int row, int kind) {
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.kind == kind && u.homeTile != null && u.homeTile.col == col && u.homeTile.row == row)
				return u;
		}
		return null;
	}

	/** A point near (col, row): the cell's centre moved by (dx, dy) pixels. */
	public int[] findSpawnPoint(int col, int row, int dx, int dy) {
		int[] p = addressOf(col, row);
		p[0] += dx;
		p[1] += dy;
		return p;
	}

	// ---- money

	public void spend(int money) {
		gameData.longs[0] -= money;
	}

	public void earnMoney(int money) {
		gameData.longs[0] += money;
	}

	/** Books an amount: io 0 income, 1 expenses; category as expenseLabels. */
	public void record(int io, int category, int amount) {
		statTables[0][io][category] += amount;
		statTables[1][io][category] += amount;
	}

	/** A prize {6, item, count}: the items go to the stock. */
	public void giveReward(int[] r, int icon, String message) {
		if (r[0] == 6)
			goodsStock[r[1]] += r[2];
		showMessage(icon, message);
	}

	/** Pays for a plan and starts it: it runs for its days. */
	public void invest(Crop c) {
		spend(c.price);
		record(1, 6, c.price);
		c.setState(2);
		c.progress = 0;
		c.bonusLevel = c.growSeconds;
	}

	// ---- sound: the tracks of the sound archive (slot 1 entry 2), "<n>.wav"

	private byte[] track(int n) {
		if (tracks == null) {
			DataArchive a = new DataArchive(FileCache.read(1, 2));
			tracks = new byte[16][];
			for (int i = 0; i < tracks.length; i++)
				tracks[i] = a.getBytes(i + ".wav");
		}
		return tracks[n];
	}

	public void playSound(int n) {
		ScreenLock.getInstance().play(1, track(n));
	}

	public void playMusic(int n) {
		ScreenLock.getInstance().play(0, track(n));
	}

	// ---- time of the current game: ints [0..3] = year, month, week (the quarter of the month's
	// day), seconds of that quarter; one month is one day of 86400 ticks

	public static int timeToTicks(int dayPart, int seconds) {
		return (dayPart * 86400 + seconds) / 4;
	}

	/** Ticks of the month's day, 0-86399. */
	public int currentTicks() {
		return timeToTicks(gameData.ints[2], gameData.ints[3]);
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

	/** The month's share of passers-by, 0-100. */
	public static int seasonRate(int month) {
		return monthRates[month];
	}

	/** The month's demand rank: low in busy months. */
	public static int rankOf(int month) {
		return 100 - monthRates[month];
	}

	public static void runGc() {
		System.gc();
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

	/** The top-left map pixel of a cell's diamond. */
	public int[] cellToPixel(int col, int row) {
		return new int[] { tileX(col, row), tileY(col, row) };
	}

	/** A map pixel on the screen: scrolled and zoomed as the map screen shows it, below its header. */
	public int[] worldToView(int x, int y) {
		return new int[] { (x + statusInfo.offsetX()) * statusInfo.maxSize / 100, (y + statusInfo.offsetY() - 24) * statusInfo.maxSize / 100 + 24 };
	}

	/** What walking over a cell costs (chips.txt column 26). */
	public int tileCost(int col, int row) {
		Stage s = mapData.tiles[row][col].getStage();
		return s == null ? 0 : s.lives;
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

	// ---- the map's draw queue: layers 0, 3 and 4 effect sheet, 1 walkers, 2 and 6 facility
	// images, 5 a guest's bar, 8 a walker's balloon; drawn by depth

	public void clearActions() {
		actions.removeAllElements();
	}

	public void enqueue(int layer, int key, float depth, int sprite, int frame, int x, int y, boolean shaded) {
		actions.addElement(new float[] { layer, key, depth, sprite, frame, x, y, shaded ? 1 : 0 });
	}

	public void enqueue(int layer, int key, float depth, int sprite, int frame, int x, int y) {
		enqueue(layer, key, depth, sprite, frame, x, y, false);
	}

	/** Deepest last; equal depths by key. */
	public void sortActions() {
		Collections.sort(actions, (a, b) -> {
			float[] p = (float[]) a, q = (float[]) b;
			return p[2] != q[2] ? Float.compare(p[2], q[2]) : Float.compare(p[1], q[1]);
		});
	}

	/** Draws the rows whose layer bit is in mask; shaded rows are dimmed (night) unless bright. */
	public void drawQueue(ColorUtil g, boolean bright, int mask) {
		for (int i = 0; i < actions.size(); i++) {
			float[] a = (float[]) actions.elementAt(i);
			int layer = (int) a[0], sprite = (int) a[3], frame = (int) a[4], x = (int) a[5], y = (int) a[6];
			if ((mask & 1 << layer) == 0)
				continue;
			if (a[7] != 0 && !bright)
				g.setFilterColor(0, 128, 0);
			if (layer == 1)
				drawCharacter(g, x, y, 1, frame, guestTypes[sprite]);
			else if (layer == 2 || layer == 6)
				imageOf(sprite).draw(g, x, y, imageSheet(sprite).images, frame);
			else if (layer == 5)
				iconSheet.draw(g, x, y, 64, 0);
			else if (layer == 8)
				iconSheet.draw(g, x, y, sprite, frame);
			else
				effectSheet.draw(g, x, y, sprite, frame);
			g.setFilterColor(0, 255, 0);
		}
	}

	/** Facility image ids below 100 are in the map sheet, the others in the season's city image. */
	private Sprite imageSheet(int id) {
		return id < 100 ? nearImage : cityImage;
	}

	private Sprite imageOf(int id) {
		return imageSheet(id).sprites[id % 100];
	}

	/** The box of frame 0 of a sprite drawn at (x, y): {x, y, w, h}. */
	public int[] bounds(Sprite s, int x, int y) {
		short[] b = s.getFrame(0);
		return new int[] { x + b[0], y + b[1], b[2], b[3] };
	}

	public void drawUnit(ColorUtil g, int x, int y, int sprite, int frame, Unit unit) {
		drawCharacter(g, x, y, 1, frame, unit.profile());
	}

	/** A facility type's building with its anchor cell's diamond at (x, y), in its own turn. */
	public void drawBuilding(ColorUtil g, Stage s, int x, int y) {
		drawFacility(g, s, x, y, false, maxInt(s.spawnRate, 0));
	}

	/**
	 * Draws every part of a facility type, the anchor cell's diamond at (x, y); ground puts grass
	 * under each cell. A one-cell type is drawn in the turn given, parts in their own.
	 */
	public void drawFacility(ColorUtil g, Stage s, int x, int y, boolean ground, int turn) {
		int rows = s.pathGrid.length, cols = s.pathGrid[0].length;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < s.pathGrid[r].length; c++) {
				Stage part = facilityTypes[s.pathGrid[r][c]];
				int px = x + tileX(c - cols + 1, r - rows + 1), py = y + tileY(c - cols + 1, r - rows + 1);
				if (ground)
					imageOf(facilityTypes[4].depth).draw(g, px, py, imageSheet(facilityTypes[4].depth).images, 0);
				imageOf(part.depth).draw(g, px, py, imageSheet(part.depth).images, rows * cols > 1 ? maxInt(part.spawnRate, 0) : turn);
			}
	}

	/** The hover mark over what the pointer points at on the map. */
	public void drawOverlays(ColorUtil g, int scrollX, int scrollY) {
		if (hoverTarget != null)
			iconSheet.draw(g, hoverX - scrollX, hoverY - scrollY, 36);
	}

	/** The canvas made ready for the bars and texts over the map. */
	public ColorUtil beginUi(ColorUtil g) {
		g.reset();
		return g;
	}

	/** The same, see-through by the given amount (0-255). */
	public ColorUtil beginUi(ColorUtil g, int clear) {
		beginUi(g).setAlpha(1, 255 - clear);
		return g;
	}

	/** The map's messages, newest lowest, above bottom: dark text on a light band, as the words they highlight are dark. */
	public void drawMessages(ColorUtil g, int bottom) {
		for (int i = messages.size() - 1, y = bottom - 18; i >= 0; i--, y -= 18) {
			Object[] m = (Object[]) messages.elementAt(i);
			g.setColor(ColorUtil.rgb(232, 228, 248));
			g.fillRect(4, y, 240, 17);
			iconSprite.draw(g, 4 + 2, y - 3, ((Integer) m[0]).intValue());
			g.setColor(ColorUtil.rgb(30, 30, 30));
			g.drawString((String) m[1], 4 + 28, y + 2);
		}
	}

	/** The hint, above the messages; band draws its background. */
	public void drawControls(ColorUtil g, int bottom, boolean band) {
		if (hint == null)
			return;
		int y = bottom - 18 * (messages.size() + 1) - 4;
		if (band) {
			g.setColor(ColorUtil.rgb(255, 240, 200));
			g.fillRect(4, y, 240, 17);
		}
		iconSprite.draw(g, 4 + 2, y - 3, hintIcon);
		g.setColor(ColorUtil.rgb(30, 30, 30));
		g.drawString(hint, 4 + 28, y + 2);
	}

	// ---- input and small helpers

	/** True when the soft key showing labelTexts[command] was pressed (left key bit 21, right 22). */
	public static boolean isKeyPressed(int command) {
		Display d = Display.getInstance();
		String s = labelTexts[command];
		return d.isPressed(1 << 21) && s.equals(d.getLeftLabel()) || d.isPressed(1 << 22) && s.equals(d.getRightLabel());
	}

	/** The soft key of command, or any of the key bits, was pressed. */
	public static boolean isCommandOrKey(int command, int keys) {
		return isKeyPressed(command) || Display.getInstance().isPressed(keys);
	}

	/** s is the screen being served (not closed). */
	public static boolean isActive(Screen s) {
		return ScreenManager.isActive(s);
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

	public static long minLong(long a, long b) {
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

	/** A Vector of Integer as int[]. */
	public static int[] toIntArray(Vector v) {
		int[] r = new int[v.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ((Integer) v.elementAt(i)).intValue();
		return r;
	}

	/** 1234567 as "1,234,567". */
	public static String formatNumber(long v) {
		String s = String.valueOf(Math.abs(v)), r = "";
		for (int i = s.length(); i > 0; i -= 3)
			r = s.substring(maxInt(i - 3, 0), i) + (r.length() > 0 ? "," + r : "");
		return v < 0 ? "-" + r : r;
	}

	/** The start and end of column i of n between left and right, gap apart. */
	public int[] layoutColumn(int left, int right, int gap, int i, int n) {
		int w = (right - left - gap * (n - 1)) / n, x = left + i * (w + gap);
		return new int[] { x, x + w };
	}

	// ---- drawing (240×240 layout)

	/** Draws the parts of a frame scaled by sx, sy about (x, y). */
	private static void drawParts(ColorUtil g, float x, float y, Sprite anim, Sprite[] images, int frame, float sx, float sy) {
		int[][] p = anim.getFrameData(frame);
		for (int i = 0; i < p.length; i++)
			g.drawImage(images[p[i][1]], x + p[i][6] * sx, y + p[i][7] * sy, p[i][4] * sx, p[i][5] * sy, p[i][2], p[i][3], p[i][4], p[i][5]);
	}

	/** A frame scaled by sx and sy per mille. */
	public static void drawScaled(ColorUtil g, int x, int y, Sprite anim, Sprite[] images, int frame, int sx, int sy) {
		drawParts(g, x, y, anim, images, frame, sx / 1000f, sy / 1000f);
	}

	/** A frame scaled by sx and sy per mille, then stretched to width. */
	public static void drawGauge(ColorUtil g, int x, int y, Sprite anim, Sprite[] images, int frame, int sx, int sy, int width) {
		drawParts(g, x, y, anim, images, frame, sx / 1000f * width / anim.getFrame(frame)[2], sy / 1000f);
	}

	/** A frame stretched to w×h; -1 keeps that side as it is. */
	public static void drawStretched(ColorUtil g, int x, int y, Sprite anim, int frame, int w, int h) {
		short[] b = anim.getFrame(frame);
		drawParts(g, x, y, anim, anim.images, frame, w < 0 ? 1 : (float) w / b[2], h < 0 ? 1 : (float) h / b[3]);
	}

	/** The popularity mark (animation 81 of the UI sheet). */
	public static void drawBadge(ColorUtil g, int x, int y) {
		getInstance().sprites.draw(g, x, y, 81);
	}

	/** A window of w×h centred in the layout, with its title centred in the top band, between the page arrows. */
	public void drawWindow(ColorUtil g, int w, int h, int style, String title) {
		int x = 120 - w / 2, y = 120 - h / 2;
		g.setColor(ColorUtil.rgb(63, 20, 120));
		g.fillRect(x, y, w, h);
		g.setColor(ColorUtil.rgb(240, 232, 250));
		g.fillRect(x + 2, y + 16, w - 4, h - 18);
		g.setColor(ColorUtil.rgb(255, 255, 255));
		g.drawString(title, 120, y + 2, 2);
	}

	public void drawInnerBox(ColorUtil g, int x1, int y1, int x2, int y2) {
		g.setColor(ColorUtil.rgb(160, 140, 190));
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(ColorUtil.rgb(255, 255, 255));
		g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
	}

	/**
	 * Digits in number font font (animation font of the font sheet: frames 0-9 the digits, 10 a
	 * comma, 11 any other sign); anchor 2 centres them on x, 4 ends them at x.
	 */
	public void drawNumber(ColorUtil g, int font, String digits, int x, int y, int unused, int anchor) {
		Sprite f = fontSprite.sprites[font];
		int[] frames = new int[digits.length()];
		int w = 0;
		for (int i = 0; i < frames.length; i++) {
			char c = digits.charAt(i);
			frames[i] = c >= '0' && c <= '9' ? c - '0' : c == ',' ? 10 : 11;
			w += f.getFrame(frames[i])[2];
		}
		x -= (anchor & 2) != 0 ? w / 2 : (anchor & 4) != 0 ? w : 0;
		for (int i = 0; i < frames.length; i++) {
			f.draw(g, x, y, fontSprite.images, frames[i]);
			x += f.getFrame(frames[i])[2];
		}
	}

	public void drawNumber(ColorUtil g, int font, String digits, int x, int y) {
		drawNumber(g, font, digits, x, y, 0, 0);
	}

	/** A guest of type t in motion (an animation of the figure sheet), feet at (x, y). */
	public void drawCharacter(ColorUtil g, int x, int y, int motion, int frame, ItemData t) {
		Sprite m = charaSprites.animations[motion];
		m.draw(g, x, y, charaSprites.images, frame % m.frameCount());
	}

	/** A portrait of the talk window (an animation of the portrait sheet); -1 draws none. */
	public void drawCharacter(ColorUtil g, int x, int y, int motion, int frame, int portrait) {
		if (portrait < 0)
			return;
		Sprite m = faceSprites.animations[portrait];
		m.draw(g, x, y, faceSprites.images, frame % m.frameCount());
	}

	public void drawCharacterPose(ColorUtil g, int x, int y, int motion, ItemData t, int frame) {
		drawCharacter(g, x, y, motion, frame, t);
	}

	/** Animated effect id of the effect sheet at its frame for tick. */
	public void drawEffect(ColorUtil g, int x, int y, int id, int tick) {
		effectSheet.draw(g, x, y, id, tick % effectSheet.sprites[id].frameCount());
	}

	/** The icon of an item or plan category (animation 15 of the UI sheet). */
	public void drawCategoryIcon(ColorUtil g, int x, int y, int category) {
		sprites.draw(g, x, y, 15, category);
	}

	/** A won trophy (animation 77 of the UI sheet at its frame). */
	public void drawTrophy(ColorUtil g, Badge b, int x, int y, int tick) {
		sprites.draw(g, x, y, 77, b.iconIndex);
	}

	/** The mark of a travel guide (animation 85 of the UI sheet, moving with tick). */
	public void drawMagazineMark(ColorUtil g, Scoreboard s, int x, int y, int tick) {
		sprites.draw(g, x, y, 85, tick / 4 % sprites.sprites[85].frameCount());
	}

	/** Animation anim of the title sheet at frame. */
	public void drawLogo(ColorUtil g, int x, int y, int anim, int frame) {
		titleSprite.draw(g, x, y, anim, frame);
	}

	/**
	 * A button with text at (x, y): anchor 2 centres it on x, 4 ends it at x; pad is the space
	 * around the text. Returns its box {x, y, w, h}; draw false only measures it.
	 */
	public int[] drawLayout(ColorUtil g, String text, int x, int y, int anchor, int pad, boolean draw, MenuScreen owner, int tick) {
		int w = g.getFont().stringWidth(text) + pad * 2, h = 18;
		x -= (anchor & 2) != 0 ? w / 2 : (anchor & 4) != 0 ? w : 0;
		if (draw) {
			drawStretched(g, x, y, sprites.sprites[26], 0, w, h);
			g.drawString(text, x + pad, y + 3);
		}
		return new int[] { x, y, w, h };
	}

	/** The canvas for the band at the foot of the display, drawn over the menu's clip. */
	public ColorUtil overlay(ColorUtil g) {
		g.save();
		g.clearClip();
		return g;
	}

	/** Ends the band: the canvas is as it was before overlay. */
	public void flushOverlay(ColorUtil g, int height) {
		g.restore();
	}
}
