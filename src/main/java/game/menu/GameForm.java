/*
 * Base screen that the menu forms extend. initialize, reached through load, caches the singletons
 * (application, game state, input, game loop and the two panels) in protected fields. Subclasses
 * then use those fields in draw and update, and any instance method that reads them needs
 * initialize to have run first. getOption and setOption pick a stored setting by the upper 16 bits
 * of the key; setOption also applies side effects such as channel volume, orientation and display
 * invalidation. The static helpers format numbers with thousands separators and choose currency
 * text from settings[20] and the Japanese locale.
 */
package game.menu;

import android.app.KeyguardManager;

import java.io.IOException;

import app.battle.EffectLayer;
import app.battle.EffectManager;
import app.battle.MainScene;
import app.battle.StatusBar;
import game.GameState;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ScreenLock;

// Form 的基类
public class GameForm extends Screen {
	protected GameState gameState; // 全局游戏状态
	protected EffectLayer theme;
	protected MenuScreen resourceLoader;
	protected Display input; // 输入控制
	protected IApplication app; // 应用程序接口
	protected GameLoop display; // 画面控制
	protected StatusBar sprites;
	private int[] layoutBounds;
	private int frameCount; // 帧计数器
	private int redrawCount;
	private int selectedIndex;
	private int blinkTick; // 箭头动画计数器

	// 构造函数
	protected GameForm(int fid) {
		super(fid);
	}

	// 读取设定值
	@Override
	public int getOption(int reader, int state) {
		int result = 0;
		// Only the upper 16 bits choose the setting and the low half is ignored, so 0x00080005
		// reads settings[3]. Key 0x00010000 and any unknown key give 0.
		switch (reader & 0xFFFF0000) {
		case 0x00010000:
			result = 0;
			break;
		case 0x00060000:
			result = gameState.gameData.ints[10];
			break;
		case 0x00070000:
			result = gameState.gameData.ints[11];
			break;
		case 0x00080000:
			result = gameState.graphicsCache.settings[3];
			break;
		case 0x00090000:
			result = gameState.graphicsCache.settings[4];
			break;
		case 0x000A0000:
			result = gameState.graphicsCache.settings[20];
			break;
		case 0x000B0000:
			result = gameState.graphicsCache.settings[19];
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	// 处理绘图
	@Override
	public void draw(ColorUtil g) {
		// Taking the result modulo Integer.MAX_VALUE keeps the counter from going negative:
		// MAX_VALUE-1 plus one becomes 0.
		redrawCount = (redrawCount + 1) % Integer.MAX_VALUE;
	}

	// 处理字符串
	protected final boolean selectResource(String s, String s2) {
		// The new message screen is kept in resourceLoader before it is opened, and the result is
		// whatever switchTo reports.
		resourceLoader = MenuScreen.createTitledMessage(s, s2);
		return showMenu(resourceLoader);
	}

	// Opens screen over this one
	protected final boolean showMenu(Screen screen) {
		return switchTo(screen);
	}

	// 处理事件
	public boolean acceptsEvent(GestureEvent event) {
		return true;
	}
	
	protected static boolean isJapanese() {
		return Localizer.isJapanese();
	}
	
	public static int innerOffset(int value) {
		return value - 16;
	}
	
	/**
	 * Works on the absolute value's digits from right to left and puts a comma before every third
	 * digit already placed, then prefixes "-" for negatives; for example 1234567 becomes
	 * "1,234,567".
	 */
	private static String formatAmount(long l) {
		int negative = l < 0 ? 1 : 0;
		String s = String.valueOf(Math.abs(l));
		int pos = s.length() - 1;
		int count = 0;
		String result = "";
		while (pos >= 0) {
			if (count > 0 && count % 3 == 0)
				result = "," + result;
			result = s.charAt(pos) + result;
			pos--;
			count++;
		}
		if (negative != 0)
			result = "-" + result;
		return result;
	}

	public static String localizeText(String string) {
		return Localizer.localizeText(string);
	}

	public static String formatCountText(String string, int value) {
		return StringUtils.replaceTokens(Localizer.localizeText(string), String.valueOf(value));
	}
	
	/**
	 * When settings[20] is 1 the amount is shown in dollars. The 万 units are divided by 10 with
	 * one decimal and a "k", so 1234 gives "$123.4k". Other units are divided by 100. Otherwise
	 * non-Japanese locales get a yen sign, and 1234 万 becomes "¥12,340k" because one 万 is ten
	 * thousand.
	 */
	public static String formatMoney(String unit, long amount)
	{
		boolean currencyMode = false;
		currencyMode = GameState.getInstance().graphicsCache.settings[20] == 1;
		if (unit.equals("万元") || unit.equals("万")) {
			if (currencyMode) {
				return "$" + formatAmount(amount / 10L) + "." + (amount % 10L) + "k";
			}
			if (!Localizer.isJapanese()) {
				return "¥" + formatAmount(amount * 10L) + "k";
			}
		} else if (unit.equals("元")) {
			if (currencyMode) {
				return "$" + formatAmount(amount / 100L);
			}
			if (!Localizer.isJapanese()) {
				return "¥" + formatAmount(amount);
			}
		} else if (unit.equals("\\")) {
			if (currencyMode) {
				return "$" + formatAmount(amount / 100L);
			}
			if (!Localizer.isJapanese()) {
				return "¥" + formatAmount(amount);
			}
			return "\\" + formatAmount(amount);
		}
		// Reached by Japanese locales with 万 or 元 units and by any other unit string; the unit is
		// kept as a suffix.
		if (currencyMode) {
			return formatAmount(amount / 100L) + unit;
		}
		return formatAmount(amount) + unit;
	}

	public static int offsetPlus4(int value) {
		return value + 4;
	}

	/**
	 * Japanese keeps the label as a suffix. Elsewhere a 万 label multiplies by 10 and appends "k"
	 * (25 gives "250k"), and any other label is dropped.
	 */
	public static String formatScoreLabel(String label, long score) {
		if (Localizer.isJapanese()) {
			return formatAmount(score) + label;
		} else if (label.contains("万")) {
			return formatAmount(score * 10L) + "k";
		} else {
			return String.valueOf(formatAmount(score));
		}
	}

	public static String formatLocalized(String template, String value) {
		return StringUtils.replaceTokens(Localizer.localizeText(template), value);
	}
	
	public static Image loadImage(String name) {
		return Image.load(name);
	}
	
	/**
	 * high is not shifted, so callers pass an already-shifted key; packBits(0x00080000, 3) gives
	 * 0x00080003, the layout getOption and setOption decode.
	 */
	public static int packBits(int high, int low) {
		return (high | low & 65535);
	}

	// 绘制面板并返回布局坐标
	protected final int[] drawPanel(ColorUtil g, int panelWidth, int panelHeight, String title, int titleHeight, int contentTop, int contentBottom, int shakeOffset, int arrowMode)
	{
		// The array is allocated once and overwritten on every call, so an array returned earlier
		// changes with each later call.
		if(layoutBounds == null)
		{
			layoutBounds = new int[8];
		}
		gameState.drawWindow(g, panelWidth, panelHeight, 0, title);
		// Arrows are drawn only while GameState.isActive(this). blinkTick%20/5 cycles through 0 to
		// 3, each step lasting five ticks, which makes the arrows bob sideways.
		if(GameState.isActive(this))
		{
			blinkTick = (blinkTick+1)%Integer.MAX_VALUE;
			if(BitOps.hasBits(arrowMode, 1))
			{
				EffectLayer.spawnPlacedEffect(g, 120-shakeOffset-6-blinkTick%20/5, (240-panelHeight)/2+7, gameState.sprites.frames[9], 3, 16);
			}
			if(BitOps.hasBits(arrowMode, 2))
			{
				EffectLayer.spawnPlacedEffect(g, blinkTick%20/5+(shakeOffset+120+3), (240-panelHeight)/2+7, gameState.sprites.frames[9], 1, 18);
			}
		}
		// Slots are [0] top, [1] right, [2] bottom, [3] left, [7]/[5] left and right inset by
		// titleHeight, and [4]/[6] top and bottom inset by contentTop/contentBottom. For a 200x170
		// panel: top 120-85+16=51, left 20, right 220, bottom 51+170-16=205.
		layoutBounds[0] = 240/2-panelHeight/2+16;
		layoutBounds[3] = 240/2-panelWidth/2;
		layoutBounds[1] = layoutBounds[3]+panelWidth;
		layoutBounds[2] = layoutBounds[0]+panelHeight-16;
		layoutBounds[7] = layoutBounds[3]+titleHeight;
		layoutBounds[5] = layoutBounds[1]-titleHeight;
		layoutBounds[4] = layoutBounds[0]+contentTop;
		layoutBounds[6] = layoutBounds[2]-contentBottom;
		if(BitOps.hasBits(arrowMode, 4))
		{
			gameState.drawInnerBox(g, layoutBounds[7], layoutBounds[4], layoutBounds[5], layoutBounds[6]);
		}
		return layoutBounds;
	}

	// 写入设定值
	@Override
	public void setOption(int parameter1, int reader) {
		ScreenLock alphaAnimator = ScreenLock.getInstance();
		switch (parameter1 & 0xFFFF0000) {
		case 0x00010000:
			input.tapKey(1 << reader);
			break;
		case 0x00080000:
			// Only a changed value is applied. The level is multiplied by 51, so level 5 gives
			// 255, and level 0 also mutes channel 0.
			if (gameState.graphicsCache.settings[3] != reader) {
				gameState.graphicsCache.settings[3] = reader;

				alphaAnimator.setVolume(0, gameState.graphicsCache.settings[3] * 51);
				alphaAnimator.setMuted(0, gameState.graphicsCache.settings[3] == 0);
				alphaAnimator.apply();
			}
			break;
		case 0x00090000:
			if (gameState.graphicsCache.settings[4] != reader) {
				gameState.graphicsCache.settings[4] = reader;
				alphaAnimator.setVolume(1, gameState.graphicsCache.settings[4] * 51);
				alphaAnimator.setMuted(1, gameState.graphicsCache.settings[4] == 0);
				alphaAnimator.apply();
				// Plays sound 6 after the new channel 1 level has been applied.
				gameState.playSound(6);
			}
			break;
		case 0x000A0000:
			// settings[20] is the currency mode that formatMoney reads. The cached status values
			// are set to -1 and the display is invalidated, so the next frame draws again.
			gameState.graphicsCache.settings[20] = reader;
			gameState.statusInfo.cachedLevel = -1;
			gameState.statusInfo.cachedStage = -1;
			gameState.statusInfo.frameCount3 = -1;
			gameState.statusInfo.startTime = -1;
			gameState.statusInfo.cachedRank = -1;
			display.invalidate();
			break;
		case 0x000B0000:
			gameState.graphicsCache.settings[19] = reader;
			// A value of -1 lets the screen follow the device; any other value fixes it to the orientation now.
			if (reader == -1) {
				app.applySetting(-1);
			} else {
				app.applySetting(app.currentOrientation());
			}
			gameState.statusInfo.resetDistances();
			display.invalidate();
			if (input.getActiveView() != null) {
				input.getActiveView().setDirty(true);
			}
			break;
		case 0x00060000:
			gameState.gameData.ints[10] = reader;
			// Input is enabled only when the new value is exactly 1.
			input.setEnabled(reader == 1);
			gameState.statusInfo.resetDistances();
			display.invalidate();
			break;
		case 0x00070000:
			gameState.gameData.ints[11] = reader;
			break;
		default:
			break;
		}
	};

	@Override
	public boolean load() {
		return initialize();
	}

	// RankForm overrides initialize, the others load
	public boolean initialize() {
		// Every protected field that subclasses read is filled here, before input is cleared and
		// the effects tied to theme are removed.
		app = IApplication.getInstance();
		gameState = GameState.getInstance();
		input = Display.getInstance();
		display = GameLoop.getInstance();
		theme = MainScene.mainPanel;
		sprites = MainScene.subPanel;
		// -1 marks that nothing is selected after each initialize.
		selectedIndex = -1;
		input.clear();
		EffectManager.getInstance().removeFor(theme);
		return true;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;
		return true;
	}

	@Override
	public boolean unload() {
		// Removes the same theme effects that initialize removes, so none outlive the screen.
		EffectManager.getInstance().removeFor(theme);
		return true;
	}

	// 本画面为当前画面、未锁屏且窗口有焦点时返回 true
	protected final boolean isInteractive() {
		// False unless this is the game loop's active screen. After that it also needs the
		// keyguard not to be in restricted input mode, the app to be running and the window to
		// have focus.
		if (this != GameLoop.getInstance().getActiveScreen())
			return false;
		IApplication app = this.app;
		return (!((KeyguardManager) app
				.getSystemService("keyguard")).inKeyguardRestrictedInputMode()
				&& app.isRunning() ? !app.hasWindowFocus() ? false : true : false);
	}

}
