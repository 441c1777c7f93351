/*
 * Runs the boot screen: it prepares the save data, then moves through numbered stages (0 start, 1
 * loading, 2 authenticating, 3 error, 4 done, 5 halted after an update notice). load() sets stage
 * 0 and starts a background thread running run(). That thread walks the stages, fills the shared
 * gameState through loadGameData(), and records an error text and exception on failure. The UI
 * thread calls update() and draw() each frame and reads stage, waitFrames and the progress
 * counters to pick what to show. When the thread reaches stage 4 or 3, update() switches to the
 * main screen, an update notice or an error dialog.
 */
package game.menu;

import board.FormState;
import board.Tile;
import board.TileMap;
import board.Unit;
import data.Badge;
import data.Crop;
import data.ItemData;
import data.MapData;
import data.Notice;
import data.RoomData;
import data.Scoreboard;
import data.Stage;
import data.UnitData;
import data.Zone;
import game2.NameInputDialog;
import game.GameState;
import ralrarex.android.data.FileCache;
import ralrarex.android.data.ResourceLoader;
import ralrarex.android.io.DataArchive;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.ui.Sprite;
import ralrarex.util.ServerUrls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import ralrarex.android.ui.TextBox;
import app.battle.MainScene;

public final class BootForm extends GameForm implements Runnable {
	private Sprite background;
	private byte[] serverResponse;
	/**
	 * Volatile because the loader thread writes it and the UI thread reads it in update() and
	 * draw().
	 */
	private volatile int stage;
	/**
	 * Frame counter that wraps at 16 in update(); draw() turns it into zero to three trailing
	 * dots.
	 */
	private int tick;
	private int animTick;
	/**
	 * Frames the loader thread still holds the finished screen; while above zero, draw() shows no
	 * dots and a still spinner frame.
	 */
	private volatile int waitFrames;
	private int progressValue;
	private int progressMax;
	private Thread loaderThread;
	private String errorText;
	private Exception exception;
	private MenuScreen dialog;

	public BootForm() {
		super(0);
	}

	/**
	 * Reads each text table from archive entry 0 of cache slot 1, then the sprite sheets and the
	 * saved blobs. progressValue is incremented 25 times, matching progressMax, so the bar ends
	 * full. Any parse or read error propagates to run(), which reports it as a read failure.
	 */
	private void loadGameData() throws IOException {
		this.progressMax = 25;
		this.progressValue = 0;
		if (gameState.titleSprite != null)
			gameState.titleSprite.release();
		byte[] archiveData = FileCache.forSlot(1).readEntry(0);
		this.progressValue++;
		DataArchive archive = null;
		try {
			archive = new DataArchive(archiveData);
			InputStream stream = null;
			try {
				stream = archive.getInputStream("manual.txt");
				byte[] bytes = DataStreams.readAll(stream);
				// Help pages, like the shared texts and event messages below, are one string split
				// on the | character.
				gameState.helpPages = StringUtils.splitTrimmed(new String(bytes), "|");
			} finally {
				if (stream != null)
					stream.close();
			}
			this.progressValue++;
			stream = null;
			try {
				stream = archive.getInputStream("talk.txt");
				byte[] bytes = DataStreams.readAll(stream);
				GameState.sharedTexts = StringUtils.splitTrimmed(new String(bytes), "|");
			} finally {
				if (stream != null)
					stream.close();
			}
			this.progressValue++;
			stream = null;
			try {
				stream = archive.getInputStream("news.txt");
				byte[] bytes = DataStreams.readAll(stream);
				String[] entries = StringUtils.splitTrimmed(new String(bytes), "|");
				gameState.newsIds = new int[entries.length];
				gameState.newsTitles = new String[entries.length];
				gameState.newsBodies = new String[entries.length];
				for (int i = 0; i < entries.length; i++) {
					// Each news entry holds tab-separated id, title and body; a non-numeric id or
					// fewer than three fields throws and aborts the load.
					String[] fields = StringUtils.splitTrimmed(entries[i], "\t");
					gameState.newsIds[i] = Integer.parseInt(fields[0]);
					gameState.newsTitles[i] = fields[1];
					gameState.newsBodies[i] = fields[2];
				}
			} finally {
				if (stream != null)
					stream.close();
			}
			this.progressValue++;
			String[] eventLines = StringUtils.readLines(archive, "events.txt");
			gameState.events = new MapData[eventLines.length];
			for (int i = 0; i < eventLines.length; i++)
				gameState.events[i] = new MapData(eventLines[i]);
			gameState.events = (MapData[]) GameState.resizeTo(gameState.events, 3);
			this.progressValue++;
			stream = null;
			try {
				stream = archive.getInputStream("evtmsgs.txt");
				byte[] bytes = DataStreams.readAll(stream);
				gameState.eventMessages = StringUtils.splitTrimmed(new String(bytes), "|");
			} finally {
				if (stream != null)
					stream.close();
			}
			this.progressValue++;
			stream = null;
			try {
				stream = archive.getInputStream("strtbl.txt");
				byte[] bytes = DataStreams.readAll(stream);
				String text = new String(bytes);
				MapData.exists(text);
			} finally {
				if (stream != null)
					stream.close();
			}
			this.progressValue++;
			gameState.characterNames = StringUtils.readLines(archive, "charas.txt");
			gameState.guestTypes = new ItemData[gameState.characterNames.length];
			for (int i = 0; i < gameState.guestTypes.length; i++)
				gameState.guestTypes[i] = new ItemData(i, gameState.characterNames[i]);
			gameState.guestTypes = (ItemData[]) GameState.resizeTo(gameState.guestTypes, 1);
			this.progressValue++;
			String[] lines = StringUtils.readLines(archive, "chips.txt");
			gameState.facilityTypes = new Stage[lines.length];
			for (int i = 0; i < gameState.facilityTypes.length; i++)
				gameState.facilityTypes[i] = new Stage(i, lines[i]);
			gameState.facilityTypes = (Stage[]) GameState.resizeTo(gameState.facilityTypes, 2);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "items.txt");
			gameState.unitDefs = new UnitData[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.unitDefs[i] = new UnitData(i, lines[i]);
			gameState.unitDefs = (UnitData[]) GameState.resizeTo(gameState.unitDefs, 4);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "category.txt");
			gameState.badges = new Badge[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.badges[i] = new Badge(i, lines[i]);
			gameState.badges = (Badge[]) GameState.resizeTo(gameState.badges, 0);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "invests.txt");
			gameState.crops = new Crop[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.crops[i] = new Crop(i, lines[i]);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "customerZones.txt");
			gameState.shopItems = new Zone[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.shopItems[i] = new Zone(i, lines[i]);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "efficacies.txt");
			gameState.characterTypes = new Notice[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.characterTypes[i] = new Notice(i, lines[i]);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "guideBooks.txt");
			gameState.scoreboards = new Scoreboard[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.scoreboards[i] = new Scoreboard(i, lines[i]);
			this.progressValue++;
			lines = StringUtils.readLines(archive, "combinations.txt");
			gameState.companyList = new RoomData[lines.length];
			for (int i = 0; i < lines.length; i++)
				gameState.companyList[i] = new RoomData(i, lines[i]);
			this.progressValue++;
			// Reverse lookup: for each stage, its index in rowCounts, or -1
			ItemData.valueTable = new int[gameState.facilityTypes.length];
			// Example: if rowCounts were {3, 7}, entry 3 gets 0, entry 7 gets 1 and every other
			// entry stays -1; on duplicates the break keeps the first match.
			for (int i = 0; i < ItemData.valueTable.length; i++) {
				ItemData.valueTable[i] = -1;
				for (int n = 0; n < ItemData.rowCounts.length; n++) {
					if (i == ItemData.rowCounts[n]) {
						ItemData.valueTable[i] = n;
						break;
					}
				}
			}
		} finally {
			// Clears the archive even when a table fails to parse.
			if (archive != null)
				archive.clear();
		}
		// Each sprite is released before it is replaced, so a repeated load does not keep the old
		// sheet.
		if (gameState.titleSprite != null)
			gameState.titleSprite.release();
		gameState.titleSprite = new Sprite();
		gameState.titleSprite.load(FileCache.read(1, 1));
		this.progressValue++;
		if (gameState.fontSprite != null)
			gameState.fontSprite.release();
		gameState.fontSprite = new Sprite();
		gameState.fontSprite.load(FileCache.read(1, 9));
		this.progressValue++;
		if (gameState.iconSprite != null)
			gameState.iconSprite.release();
		gameState.iconSprite = new Sprite();
		gameState.iconSprite.load(FileCache.read(1, 6));
		this.progressValue++;
		if (gameState.lineupSprite != null)
			gameState.lineupSprite.release();
		gameState.lineupSprite = new Sprite();
		gameState.lineupSprite.load(FileCache.read(1, 11));
		gameState.baseCosts = new int[gameState.lineupSprite.layers.length];
		// For each lineup layer, frame 0 is scanned for rows whose column 1 is 0, and the cost is
		// column 7 negated, so a row holding -40 there gives 40. The last matching row wins, and a
		// layer with no match keeps 0.
		for (int i = 0; i < gameState.baseCosts.length; i++) {
			int[][] frameData = gameState.lineupSprite.layers[i].getFrameData(0);
			for (int n = 0; n < frameData.length; n++) {
				if (frameData[n][1] == 0)
					gameState.baseCosts[i] = -frameData[n][7];
			}
		}
		this.progressValue++;
		if (gameState.tileSprite != null)
			gameState.tileSprite.release();
		gameState.tileSprite = new Sprite();
		gameState.tileSprite.load(FileCache.read(1, 12));
		this.progressValue++;
		if (gameState.marqueeSprite != null)
			gameState.marqueeSprite.release();
		gameState.marqueeSprite = new Sprite();
		gameState.marqueeSprite.load(FileCache.read(1, 5));
		this.progressValue++;
		if (gameState.frameSprite != null)
			gameState.frameSprite.release();
		gameState.frameSprite = new Sprite();
		gameState.frameSprite.load(FileCache.read(1, 7));
		this.progressValue++;
		LineupForm.loadAssets();
		this.progressValue++;
		if (gameState.sprites != null)
			gameState.sprites.release();
		gameState.sprites = null;
		gameState.sprites = new Sprite();
		gameState.sprites.load(FileCache.read(1, 4));
		int j;
		for (j = 0; j < GameState.slotFlags.length; j++) {
			gameState.sprites.parts[GameState.slotFlags[j]].resetFrame();
			gameState.sprites.parts[GameState.slotFlags[j]].setFrame(0);
		}
		// Runs after the slotFlags loop, so a part listed in both arrays ends on frame 1.
		for (j = 0; j < GameState.levelIds.length; j++)
			gameState.sprites.parts[GameState.levelIds[j]].setFrame(1);
		this.progressValue++;
		if (gameState.graphicsCache.blobs[0].length == 0)
			gameState.graphicsCache.blobs[0] = new byte[gameState.guestTypes.length];
		// With no saved room blob, every room starts unlocked at index 0. Otherwise a count byte
		// precedes one byte of selected index and one boolean per room, and only the first
		// min(count, rooms) entries are restored.
		if (gameState.graphicsCache.blobs[1].length == 0) {
			for (int i = 0; i < gameState.companyList.length; i++) {
				RoomData room = gameState.companyList[i];
				room.locked = false;
				room.setSelectedIndex(0);
			}
		} else {
			ByteArrayInputStream in = new ByteArrayInputStream(gameState.graphicsCache.blobs[1]);
			byte count = DataStreams.readByte(in);
			for (int i = 0; (i < count) && (i < gameState.companyList.length); i++) {
				RoomData room = gameState.companyList[i];
				room.selectedIndex = DataStreams.readByte(in);
				room.locked = DataStreams.readBoolean(in);
			}
			in.close();
		}
		// With no saved notice blob, each notice starts hidden, and is marked handled 1 when it
		// carries flag 1 and 0 otherwise. The saved form is an int count followed by a byte and a
		// boolean per notice.
		if (gameState.graphicsCache.blobs[2].length == 0) {
			for (int i = 0; i < gameState.characterTypes.length; i++) {
				Notice notice = gameState.characterTypes[i];
				notice.visible = false;
				notice.setHandled(0);
				if (notice.hasFlag(1))
					notice.setHandled(1);
			}
		} else {
			ByteArrayInputStream in = new ByteArrayInputStream(gameState.graphicsCache.blobs[2]);
			int count = DataStreams.readInt(in);
			for (int i = 0; (i < gameState.characterTypes.length) && (i < count); i++) {
				Notice notice = gameState.characterTypes[i];
				notice.handled = DataStreams.readByte(in);
				notice.visible = DataStreams.readBoolean(in);
			}
			in.close();
		}
	}

	/**
	 * Bar width is value * 83 / max in integer math, so 12 of 25 gives 39 pixels from x = 58.
	 * Several one-pixel rows in lighter shades give it a gradient. With max 0 no bar is drawn,
	 * only the text and spinner.
	 */
	private void drawProgress(ColorUtil g, String text, int value, int max) {
		this.background.draw(g, 0.0f, 0.0f, 0);
		if (max > 0) {
			g.setColor(ColorUtil.rgb(160, 0, 164));
			g.fillRect(58.0f, 130.0f, value * 83 / max, 4.0f);
			g.setColor(ColorUtil.rgb(255, 71, 188));
			g.fillRect(58.0f, 129.0f, value * 83 / max, 1.0f);
			g.setColor(ColorUtil.rgb(255, 89, 194));
			g.fillRect(58.0f, 130.0f, value * 83 / max, 1.0f);
			g.setColor(ColorUtil.rgb(255, 112, 201));
			g.fillRect(58.0f, 131.0f, value * 83 / max, 1.0f);
			g.setColor(ColorUtil.rgb(255, 140, 212));
			g.fillRect(58.0f, 132.0f, value * 83 / max, 1.0f);
		}
		g.setColor(ColorUtil.rgb(63, 20, 120));
		// The text is drawn twice, one pixel apart, the darker copy first as a shadow.
		g.drawString(text, 58.0f, 110.0f);
		g.setColor(ColorUtil.rgb(240, 240, 240));
		g.drawString(text, 58.0f, 109.0f);
		// The modulo keeps the counter from going negative when it overflows.
		this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
		if (this.waitFrames > 0)
			this.background.draw(g, 170.0f, 134.0f, 2, 0);
		else
			this.background.draw(g, 170.0f, 134.0f, 1, this.animTick % this.background.layers[1].frameCount());
	}

	/**
	 * The stage id must be below six, the length of stagePairs. Resetting tick restarts the dot
	 * animation for the new stage.
	 */
	private void gotoStage(int stageId) {
		int first = BootForm.stagePairs[stageId][0];
		int second = BootForm.stagePairs[stageId][1];
		this.setTitles(GameState.labelTexts[first], GameState.labelTexts[second]);
		this.stage = stageId;
		this.tick = 0;
	}


	@Override
	public final int getOption(int x, int y) {
		// No menu options exist on this screen; 0 is returned for any position.
		return 0;
	}

	@Override
	public final void draw(ColorUtil g) {
		g.setColor(ColorUtil.rgb(70, 28, 142));
		g.fillRect(0.0f, 0.0f, MainScene.mainPanel.getWidth(), MainScene.mainPanel.getHeight());
		// Centres a 240-square drawing area, so a 480-wide panel gives an x origin of 120.
		g.setOrigin((MainScene.mainPanel.getWidth() - 240) / 2, (MainScene.mainPanel.getHeight() - 240) / 2);
		// Stages 0, 3, 4 and 5 draw only the background fill.
		if (this.stage != 0) {
			if (this.stage == 1) {
				String[] text = { Localizer.localizeText("开罗汉化组出品") };
				// Dots are added at ticks above 4, 8 and 12, so tick 9 shows two; none appear
				// while waitFrames is counting down.
				for (int dots = 4; (dots < this.tick) && (this.waitFrames == 0); dots += 4)
					text[0] += ".";
				this.drawProgress(g, text[0], this.progressValue, this.progressMax);
			} else if (this.stage == 2) {
				String[] text = { Localizer.localizeText("认证中") };
				for (int dots = 4; (dots < this.tick) && (this.waitFrames == 0); dots += 4)
					text[0] += ".";
				// Authentication shows text and spinner but no bar.
				this.drawProgress(g, text[0], 0, 0);
			}
		}
		g.setOrigin(0, 0);
	}

	@Override
	public final void setOption(int keyCode, int keyState) {}

	@Override
	public final boolean load() {
		super.load();
		// On a first run, five cache entries are reserved in slot 0 before the game state is
		// initialised and saved.
		if (!gameState.isReady()) {
			try {
				FileCache cache = FileCache.forSlot(0);
				cache.allocate(2048);
				cache.allocate(100352);
				cache.allocate(100352);
				cache.allocate(100352);
				cache.allocate(100352);
			} catch (Throwable t) {
				// Any throwable, checked or not, escapes unchanged from this non-throwing method.
				throw BootForm.rethrowUnchecked(t);
			}
			gameState.initialize();
			gameState.saveGame();
		}
		// The kept sound effects level reaches its channel, as setOption sets it.
		ScreenLock mixer = ScreenLock.getInstance();
		// The stored level is scaled by 51, so level 5 gives 255 and level 0 also sets the channel
		// muted.
		mixer.setVolume(1, gameState.graphicsCache.settings[4] * 51);
		mixer.setMuted(1, gameState.graphicsCache.settings[4] == 0);
		mixer.apply();
		input.clear();
		input.refresh();
		// The background and stage must be ready before the thread starts, because draw() and
		// run() use them at once.
		this.background = new Sprite();
		this.background.load(ResourceLoader.load("load.dat"));
		this.animTick = 0;
		this.waitFrames = 0;
		this.gotoStage(0);
		// Clears a previous boot's error and reply so they are not reported again.
		this.errorText = null;
		this.serverResponse = null;
		this.loaderThread = new Thread(this);
		this.loaderThread.start();
		return true;
	}

	@Override
	public final boolean update() throws InterruptedException {
		if (this.background != null)
			this.background.layers[0].advance();
		if (input.isPressed(2))
			ServerUrls.networkEnabled = !ServerUrls.networkEnabled;
		// Ticks 0 to 15 drive the dot animation in draw().
		this.tick = (this.tick + 1) % 16;
		// The first error frame creates a message dialog when game graphics are loaded, and later
		// frames pause the display. Without a title sprite, a platform message box is used
		// instead. In both cases key bit 0x800 opens the transfer screen with the stored
		// exception.
		if (this.stage == 3)
			if (this.dialog != null) {
				this.display.pauseAll();
				if ((input.getKeyState() & 0x800) != 0)
					this.display.addScreen(new SaveTransferForm(this.exception));
				return true;
			} else if (gameState.titleSprite != null) {
				this.dialog = MenuScreen.createMessage(this.errorText);
				return this.display.addScreen(this.dialog);
			} else {
				MessageBox box = new MessageBox(0, "错误");
				box.setText(this.errorText);
				box.show();
				this.display.pauseAll();
				if ((input.getKeyState() & 0x800) != 0)
					this.display.addScreen(new SaveTransferForm(this.exception));
				return true;
			}
		if (this.stage == 5)
			return this.display.pauseAll();
		// With no server reply, authentication was skipped this boot and the main screen opens
		// directly.
		if (this.stage == 4)
			if (this.serverResponse == null)
				this.display.showScreen(gameState.mainScreen);
			else {
				String[] lines = StringUtils.splitTrimmed(new String(this.serverResponse), "\n");
				// Server reports a version newer than 102
				if (Integer.parseInt(lines[1]) > 102) {
					gameState.graphicsCache.ints[5] = 1;
					gameState.saveGame();
					this.display.addScreen(MenuScreen.createMessage("游戏版本升级"));
					this.gotoStage(5);
				} else
					this.display.showScreen(gameState.mainScreen);
			}
		Thread.sleep(50L);
		return true;
	}

	@Override
	public final boolean unload() {
		if (this.background != null)
			this.background.release();
		this.background = null;
		return true;
	}

	/**
	 * The stage checks are sequential ifs rather than else-ifs, so one call can move 0 to 2 to 1,
	 * through the wait, to 4. Each failure records the exception and text, moves to stage 3 and
	 * returns.
	 */
	@Override
	public final void run() {
		this.progressMax = 0;
		this.progressValue = 0;
		try {
			if (this.stage == 0) {
				// Instantiate each class once up front
				new MenuScreen();
				new MenuScreen();
				new RankForm();
				new FormState();
				new Unit();
				new TileMap();
				new Tile();
				new NameInputDialog();
				new TextBox((byte) 0);
				new FormState();
				try {
					// A stored value below 102 is raised to 102 and saved.
					if (gameState.graphicsCache.ints[0] < 102) {
						gameState.graphicsCache.ints[0] = 102;
						gameState.saveGame();
					}
					// The counter drops each boot; at 0 or below the boot authenticates, and a
					// successful request resets it to 30, so the 30th boot afterward authenticates
					// again.
					gameState.graphicsCache.ints[5] -= 1;
					gameState.saveGame();
					if (gameState.graphicsCache.ints[5] <= 0)
						this.gotoStage(2);
					else
						this.gotoStage(1);
				} catch (Exception ex) {
					this.exception = ex;
					this.errorText = "读取失败。" + "";
					this.gotoStage(3);
					return;
				}
			}
			if (this.stage == 2)
				try {
					this.serverResponse = GameState.requestData("-1", "0");
					gameState.graphicsCache.ints[5] = 30;
					gameState.saveGame();
					this.gotoStage(1);
				} catch (Exception ex) {
					this.exception = ex;
					this.errorText = GameState.statusText();
					this.gotoStage(3);
					return;
				}
			if (this.stage == 1)
				try {
					this.loadGameData();
					gameState.saveGame();
				} catch (Exception ex) {
					this.exception = ex;
					this.errorText = "读取失败。" + "";
					this.gotoStage(3);
					return;
				}
			try {
				// Five 50 ms steps hold the full bar about a quarter second. A reply reporting a
				// version above 102, or one too short to parse, skips the hold.
				this.waitFrames = 5;
				if (this.serverResponse != null) {
					String[] lines = StringUtils.splitTrimmed(new String(this.serverResponse), "\n");
					if (Integer.parseInt(lines[1]) > 102)
						this.waitFrames = 0;
				}
			} catch (Exception ex) {
				this.waitFrames = 0;
			}
			while (this.waitFrames > 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ignored) {
				}
				this.waitFrames -= 1;
				// Key code 1048576 skips the remaining wait.
				if (input.isPressed(1048576))
					this.waitFrames = 0;
			}
			this.gotoStage(4);
			return;
		} finally {
			// Runs on every exit path, including the early error returns.
			this.loaderThread = null;
		}
	}

	@Override
	public final String toString() {
		// Gives e.g. "BootForm:1" while loading.
		return "BootForm:" + this.stage;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * One pair per stage id 0 to 5, used by gotoStage() as indexes into labelTexts for the two
	 * titles.
	 */
	private static final int[][] stagePairs = { new int[2], new int[2], new int[2], new int[2], new int[2], new int[2] };
}
