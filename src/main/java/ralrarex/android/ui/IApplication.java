package ralrarex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

import ralrarex.android.screen.ScreenManager;

/**
 * The game's activity. onCreate makes the display's view the content; once the view has its size,
 * runGame runs on a thread of its own. Hardware keys go to the display's key bits (DoJa codes: 0-9
 * and * # are bits 0-11, left 16, up 17, right 18, down 19, select 20, soft keys 21 and 22); Back
 * asks the screen stack to confirm quitting.
 */
public abstract class IApplication extends Activity implements Screen {
	private static IApplication instance;
	private Thread thread;
	private volatile boolean running;
	private volatile boolean exiting;
	/** The last battery broadcast (readBattery). */
	private Intent battery;

	public static IApplication getInstance() {
		return instance;
	}

	protected abstract void runGame();

	/**
	 * Called when the activity stops.
	 */
	public abstract void requestStop();

	/**
	 * The screen stack the game runs.
	 */
	public abstract ScreenManager getMessageQueue();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Display.getInstance().attach(this);
	}

	/**
	 * Starts the game thread, once.
	 */
	synchronized void start() {
		if (thread == null) {
			thread = new Thread(this::runGame, "game");
			thread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
	}

	@Override
	protected void onPause() {
		running = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		requestStop();
	}

	@Override
	protected void onDestroy() {
		exiting = true;
		ScreenLock.getInstance().release();
		super.onDestroy();
	}

	/**
	 * 0 while in front, 2 while in the background, 3 once exiting.
	 */
	@Override
	public int getState() {
		return exiting ? 3 : running ? 0 : 2;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isExiting() {
		return exiting;
	}

	public void exitApplication() {
		exiting = true;
		runOnUiThread(this::finish);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new InterruptedSignal();
		}
	}

	private static int keyBit(int code) {
		if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_POUND)
			return 1 << code - KeyEvent.KEYCODE_0;
		switch (code) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 1 << 16;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1 << 17;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 1 << 18;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 1 << 19;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 1 << 20;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return 1 << 21;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return 1 << 22;
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK) {
			getMessageQueue().requestExit();
			return true;
		}
		int bit = keyBit(code);
		if (bit == 0)
			return super.onKeyDown(code, event);
		if (event.getRepeatCount() == 0)
			Display.getInstance().pressKey(bit);
		return true;
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent event) {
		int bit = keyBit(code);
		if (bit == 0)
			return super.onKeyUp(code, event);
		Display.getInstance().releaseKey(bit);
		return true;
	}

	private DisplayMetrics metrics() {
		return getResources().getDisplayMetrics();
	}

	/**
	 * Screen width in pixels, in the current orientation.
	 */
	public int getWidth() {
		return metrics().widthPixels;
	}

	public int getHeight() {
		return metrics().heightPixels;
	}

	/**
	 * The long side of the screen: its height when held upright.
	 */
	public int getScreenHeight() {
		return Math.max(getWidth(), getHeight());
	}

	/**
	 * True when the device stands upright in its natural (rotation 0) position.
	 */
	public boolean isPortraitDefault() {
		int r = getWindowManager().getDefaultDisplay().getRotation();
		return (r == 0 || r == 2) == getWidth() <= getHeight();
	}

	/**
	 * Percent that makes 240 units fill the short side of the display's view.
	 */
	public int getDisplayScale() {
		return Math.min(Display.getDisplayWidth(), Display.getInstance().getDisplayHeight()) * 100 / 240;
	}

	/**
	 * Percent that makes 240 units fill the short side of the screen.
	 */
	public int getBaseScale() {
		return Math.min(getWidth(), getHeight()) * 100 / 240;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
	 */
	public int currentOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * The rotation setting: an orientation from currentOrientation fixes the screen to it, -1
	 * lets it follow the device.
	 */
	public void applySetting(int orientation) {
		setRequestedOrientation(orientation == 2 ? 0 : orientation == 1 ? 1 : -1);
	}

	public int getBatteryLevel() {
		return battery == null ? 100 : battery.getIntExtra("level", 100) * 100 / battery.getIntExtra("scale", 100);
	}

	public boolean isCharging() {
		return battery != null && battery.getIntExtra("plugged", 0) != 0;
	}

	/**
	 * Called from Display.refreshStatus.
	 */
	void readBattery() {
		battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Collects the memory of released images.
	 */
	public void countPending() {
		System.gc();
	}

	public String getProperty(String key) {
		return System.getProperty(key);
	}
}
