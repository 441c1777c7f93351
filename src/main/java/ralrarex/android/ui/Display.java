package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Vector;

import ralrarex.android.gesture.ResourceSet;

/**
 * The game's screen and keys. The view (the activity's content) shows the last flushed frame; the
 * game thread paints the next one into an offscreen bitmap through getGraphics and presents it
 * with flushGraphics. Every touch goes to the listeners.
 *
 * Keys are bits (see IApplication). Presses and releases, by hardware or injected, gather until
 * refresh, which once per frame takes them as the frame's state: isDown (held), isPressed (went
 * down), isTriggered (came up: a click), isRepeated (went down, or held and repeating).
 */
public final class Display {
	private static Display instance;
	private IApplication app;
	private GameView view;
	/** Painted by the game thread. */
	private Bitmap back;
	/** Shown by the view. */
	private Bitmap front;
	private Canvas frontCanvas;
	private ColorUtil graphics;
	private int background;
	private final Vector listeners = new Vector();
	private String leftLabel = "";
	private String rightLabel = "";
	private int held, pressed, released;
	private int down, hit, up, repeat, holdFrames;
	private boolean filtering;
	private boolean popupVisible;
	private boolean panelVisible;
	private int scale;

	public static Display getInstance() {
		if (instance == null)
			instance = new Display();
		return instance;
	}

	/**
	 * Makes a view for the activity its content; nothing to do if already attached to it.
	 */
	public void attach(IApplication app) {
		if (this.app == app)
			return;
		this.app = app;
		view = new GameView(app);
		app.setContentView(view);
	}

	public final class GameView extends View {
		GameView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			app.start();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (Display.this) {
				if (front != null)
					canvas.drawBitmap(front, 0, 0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			for (int i = 0; i < listeners.size(); i++)
				((ResourceSet) listeners.elementAt(i)).onTouchEvent(ev);
			return true;
		}

		public void setDirty(boolean dirty) {
			if (dirty)
				postInvalidate();
		}
	}

	public GameView getActiveView() {
		return view;
	}

	public void setBackgroundColor(int color) {
		background = color;
	}

	/**
	 * The surface of the next frame, cleared to the background colour; null while the view has no
	 * size.
	 */
	public ColorUtil getGraphics() {
		int w = view.getWidth();
		int h = view.getHeight();
		if (w == 0 || h == 0)
			return null;
		if (back == null || back.getWidth() != w || back.getHeight() != h) {
			back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			graphics = new ColorUtil(new Canvas(back));
		}
		back.eraseColor(background);
		graphics.setFiltering(filtering);
		return graphics;
	}

	/**
	 * Shows the frame painted since getGraphics.
	 */
	public void flushGraphics() {
		synchronized (this) {
			if (front == null || front.getWidth() != back.getWidth() || front.getHeight() != back.getHeight()) {
				front = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
				frontCanvas = new Canvas(front);
			}
			frontCanvas.drawBitmap(back, 0, 0, null);
		}
		view.postInvalidate();
	}

	/**
	 * Readies an offscreen surface for painting; releaseCanvas puts its state back.
	 */
	public ColorUtil getCanvas(ColorUtil g) {
		g.save();
		g.setFiltering(filtering);
		return g;
	}

	public void releaseCanvas(ColorUtil g) {
		g.restore();
	}

	/**
	 * The screen option "picture first" (true) or "speed first": smooth scaling of images.
	 */
	public void setEnabled(boolean quality) {
		filtering = quality;
	}

	public static int getDisplayWidth() {
		return instance.view.getWidth();
	}

	public int getDisplayHeight() {
		return view.getHeight();
	}

	/**
	 * The part of the screen height the view does not cover: the system's status bar.
	 */
	public int getBarHeight() {
		return Math.max(0, app.getHeight() - view.getHeight());
	}

	/**
	 * True once after the display scale changed.
	 */
	public boolean isScaleChanged() {
		int s = app.getDisplayScale();
		if (s == scale)
			return false;
		scale = s;
		return true;
	}

	/**
	 * Popup mode: the panels do not fit beside the system's status bar, so the window takes the
	 * whole screen.
	 */
	public void setPopupVisible(final boolean visible) {
		popupVisible = visible;
		app.runOnUiThread(() -> {
			if (visible)
				app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		});
	}

	public boolean isPopupVisible() {
		return popupVisible;
	}

	/**
	 * True while the text panel of showText is open.
	 */
	public boolean isPanelVisible() {
		return panelVisible;
	}

	/**
	 * Opens a panel showing the text; the game goes on meanwhile.
	 */
	public void showText(final String text) {
		panelVisible = true;
		app.runOnUiThread(() -> new AlertDialog.Builder(app).setMessage(text).setPositiveButton("确定", null)
				.setOnDismissListener(d -> panelVisible = false).show());
	}

	public void addListener(ResourceSet listener) {
		listeners.add(listener);
	}

	public ResourceSet getResourceSet() {
		return listeners.isEmpty() ? null : (ResourceSet) listeners.firstElement();
	}

	/**
	 * The soft key labels.
	 */
	public void setTitles(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	public String getLeftLabel() {
		return leftLabel;
	}

	public String getRightLabel() {
		return rightLabel;
	}

	/**
	 * Reads the battery for the status bar.
	 */
	public void refreshStatus() {
		app.readBattery();
	}

	/**
	 * Takes the keys gathered since the last call as the state of the next frame. Holding a key
	 * repeats it after 6 frames, then every 2nd frame.
	 */
	public synchronized void refresh() {
		hit = pressed;
		up = released;
		down = held | pressed;
		holdFrames = hit != 0 || down == 0 ? 0 : holdFrames + 1;
		repeat = hit | (holdFrames >= 6 && holdFrames % 2 == 0 ? down : 0);
		pressed = 0;
		released = 0;
	}

	/**
	 * Drops the frame's keys and those not yet taken; keys held stay held.
	 */
	public synchronized void clear() {
		pressed = released = 0;
		down = hit = up = repeat = 0;
	}

	public boolean isDown(int bits) {
		return (down & bits) != 0;
	}

	public boolean isPressed(int bits) {
		return (hit & bits) != 0;
	}

	public boolean isTriggered(int bits) {
		return (up & bits) != 0;
	}

	public boolean isRepeated(int bits) {
		return (repeat & bits) != 0;
	}

	/**
	 * The keys held now.
	 */
	public int getKeyState() {
		return held;
	}

	public synchronized void pressKey(int bits) {
		held |= bits;
		pressed |= bits;
	}

	public synchronized void releaseKey(int bits) {
		held &= ~bits;
		released |= bits;
	}

	/**
	 * A press and release within one frame.
	 */
	public void tapKey(int bits) {
		pressKey(bits);
		releaseKey(bits);
	}

	/**
	 * Opens the address in the browser (an ACTION_VIEW intent).
	 */
	public static void openLink(final String url) {
		final IApplication app = IApplication.getInstance();
		app.runOnUiThread(() -> {
			try {
				app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
			}
		});
	}
}
