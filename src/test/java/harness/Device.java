package harness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app under Robolectric and no more: each SurfaceView gets a
 * surface whose canvas is a bitmap, its callbacks are called as a device would, and the frames
 * shown are kept (each change, up to twenty a second) and written as PNG under target/frames.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {
    public static final int WIDTH = 480, HEIGHT = 800;
    /** The first frames, kept for the tests to look at; a long try writes the rest only as files. */
    public static final List<Bitmap> frames = new ArrayList<>();
    public static int written;
    private static Bitmap last;
    /** With this set, each window that comes on top is printed with the first frame after it (MenuScreen's name gives its mode). */
    public static boolean tellWindows;
    private static String window;
    private static long lastFrame;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Keeps a copy of the frame and writes it as PNG when it changed, at most twenty a second. */
    public static synchronized void frame(Bitmap shown) {
        long now = System.currentTimeMillis();
        if (now - lastFrame < 50 || last != null && shown.sameAs(last)) return;
        lastFrame = now;
        Bitmap copy = last = shown.copy(Bitmap.Config.ARGB_8888, false);
        if (frames.size() < 300) frames.add(copy);
        File file = new File("target/frames/" + String.format("%04d.png", ++written));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates the surface of the activity's content view, then idles the main looper until the activity finishes. */
    public static void runSurface(Activity activity, long timeoutMs) throws InterruptedException {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Holder h = (Holder) ((SurfaceView) view).getHolder();
        for (SurfaceHolder.Callback c : h.callbacks) {
            c.surfaceCreated(h);
            c.surfaceChanged(h, 1, WIDTH, HEIGHT);
        }
        long end = System.currentTimeMillis() + timeoutMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the activity that the intent names, as the system would after the splash, and returns
     * it once created: the caller may write the app's files (see BehindCheck) before it is shown.
     */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> create(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).create();
    }

    /**
     * Shows the created activity and plays the script: one step a line, "#" starts a comment.
     * wait MS | tap X Y | drag X1 Y1 X2 Y2 (down, move and up in frames of their own) |
     * press X Y | lift X Y (a touch that stays down between) |
     * key NAME (KeyEvent name without KEYCODE_) |
     * hold NAME | release NAME | back | answer yes|no | text STRING (types into the open dialog) |
     * date YEAR MONTH WEEK SECOND (the game's calendar, a try's shortcut through time) |
     * cursor COLUMN ROW (the map's cursor on that cell, a try's shortcut for held keys) |
     * await MODE|map (up to 20 s, until the window of that mode or the bare map is on top) |
     * to MODE|map NAME (the key pressed, again while it was lost, until that window is on top) |
     * settle (talks confirmed, other windows closed, until the bare map is on top).
     * Frames of the view go to target/frames, dialogs and started activities are printed, and
     * the game runs until the script ends or the activity finishes.
     */
    public static void play(org.robolectric.android.controller.ActivityController<? extends Activity> controller, List<String> script) throws Exception {
        Activity activity = controller.start().resume().visible().windowFocusChanged(true).get();
        AlertDialog shown = null;
        for (String line : script) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+", 2);
            if (w[0].isEmpty()) continue;
            String arg = w.length > 1 ? w[1] : "";
            String[] n = arg.split("\\s+");
            long until = System.currentTimeMillis() + (w[0].equals("wait") ? Long.parseLong(arg) : 600);
            View root = activity.getWindow().getDecorView();
            if (w[0].equals("answer") || w[0].equals("text"))
                awaitDialog(activity);
            switch (w[0]) {
                case "tap": stroke(controller, root, n[0], n[1], n[0], n[1]); break;
                case "drag": stroke(controller, root, n[0], n[1], n[2], n[3]); break;
                case "press": touch(root, MotionEvent.ACTION_DOWN, n[0], n[1]); break;
                case "lift": touch(root, MotionEvent.ACTION_UP, n[0], n[1]); break;
                case "key": key(activity, KeyEvent.ACTION_DOWN, arg); key(activity, KeyEvent.ACTION_UP, arg); break;
                case "hold": key(activity, KeyEvent.ACTION_DOWN, arg); break;
                case "release": key(activity, KeyEvent.ACTION_UP, arg); break;
                case "back": key(activity, KeyEvent.ACTION_DOWN, "BACK"); key(activity, KeyEvent.ACTION_UP, "BACK"); break;
                case "answer":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(arg.equals("no")
                            ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                    break;
                case "text": {
                    EditText edit = findEdit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
                    edit.setText(arg);
                    break;
                }
                case "date": {
                    // The calendar moved as time passing would: year, month, week, second of the day.
                    int[] v = game.GameState.getInstance().gameData.ints;
                    for (int i = 0; i < 4; i++) v[i] = Integer.parseInt(n[i]);
                    break;
                }
                case "cursor": {
                    game.GameState g = game.GameState.getInstance();
                    g.statusInfo.selectTile(g.mapData.tiles[Integer.parseInt(n[1])][Integer.parseInt(n[0])]);
                    break;
                }
                case "await": runUntil(controller, () -> at(arg), 20000); break;
                case "to": pressUntil(controller, n[1], () -> at(n[0]), 6000); break;
                case "settle": settle(controller); break;
                case "wait": break;
                default: throw new IllegalArgumentException("script: " + line);
            }
            do {
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                if (latest != null && latest != shown && latest.isShowing()) {
                    shown = latest;
                    System.out.println("dialog: " + shadowOf(latest).getTitle() + " / " + shadowOf(latest).getMessage());
                }
                Intent started;
                while ((started = shadowOf(activity).getNextStartedActivity()) != null)
                    System.out.println("started: " + started);
                if (root.getWidth() > 0) {
                    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    root.draw(c);
                    View dialog = shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : null;
                    if (dialog != null && dialog.getWidth() > 0) {
                        c.translate((b.getWidth() - dialog.getWidth()) / 2f, (b.getHeight() - dialog.getHeight()) / 2f);
                        dialog.draw(c);
                    }
                    frame(b);
                }
                String top;
                if (tellWindows && !(top = window()).equals(window))
                    System.out.println("window: " + (window = top) + " from frame " + (written + 1));
                Thread.sleep(20);
            } while (System.currentTimeMillis() < until && !activity.isFinishing());
            if (activity.isFinishing()) { System.out.println("finished: " + activity.getComponentName().flattenToShortString()); break; }
        }
    }

    /** Lets the game run until done holds; false when ms pass first. */
    public static boolean runUntil(org.robolectric.android.controller.ActivityController<? extends Activity> game, java.util.function.BooleanSupplier done, int ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); )
            if (System.currentTimeMillis() > end) return false;
            else play(game, java.util.Collections.singletonList("wait 100"));
        return true;
    }

    /** The screen on top: "map" for the map, else its name (MenuScreen's gives its mode). */
    private static String window() {
        Object top = game.menu.GameLoop.getInstance().topScreen();
        return top != null && top == game.GameState.getInstance().statusInfo ? "map" : String.valueOf(top);
    }

    /** A screen's status: 0 new, 1 to 3 loaded, 4 closed and waiting to be unloaded. */
    private static int status(Object screen) {
        try {
            java.lang.reflect.Field status = ralrarex.android.screen.Screen.class.getDeclaredField("status");
            status.setAccessible(true);
            return status.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether every screen is loaded and none waits to be unloaded (status neither 0 nor 4). */
    private static boolean steady() {
        game.menu.GameLoop loop = game.menu.GameLoop.getInstance();
        try {
            for (int i = 0; loop != null && i < loop.screenCount(); i++) {
                int s = status(loop.getScreen(i));
                if (s == 0 || s == 4) return false;
            }
            return true;
        } catch (RuntimeException e) {
            return false; // the stack changed while it was read
        }
    }

    /** Whether the game has taken every key pressed (Display's pressed keys, gathered until a frame takes them). */
    private static boolean keysTaken() {
        try {
            java.lang.reflect.Field pressed = ralrarex.android.ui.Display.class.getDeclaredField("pressed");
            pressed.setAccessible(true);
            return pressed.getInt(ralrarex.android.ui.Display.getInstance()) == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the window of that mode (or the map) is on top and loaded: keys pressed before its load are dropped. */
    private static boolean at(String mode) {
        Object screen = game.menu.GameLoop.getInstance().topScreen();
        return screen != null && status(screen) != 0 && window().equals(mode.equals("map") ? mode : "SubForm:" + mode);
    }

    /** Confirms talks and messages, closes other windows and waits out queued ones, until the map is the only screen. */
    public static void settle(org.robolectric.android.controller.ActivityController<? extends Activity> controller) throws Exception {
        game.GameState state = game.GameState.getInstance();
        game.menu.GameLoop loop = game.menu.GameLoop.getInstance();
        java.util.function.BooleanSupplier talk = () -> String.valueOf(loop.topScreen()).matches("SubForm:(0|1|9)");
        for (int i = 0; i < 60; i++) {
            // Each step is chosen once no screen is loaded or unloaded: a closing window still counts.
            runUntil(controller, Device::steady, 3000);
            if (talk.getAsBoolean() || loop.screenCount() > 1) press(controller, talk.getAsBoolean() ? "DPAD_CENTER" : "SOFT_RIGHT", () -> false, 400);
            else if (state.pendingDialogs.size() > 0) runUntil(controller, () -> false, 400);
            else break;
        }
    }

    /**
     * Presses a key (a KeyEvent name without KEYCODE_), then lets the game run until done holds.
     * The key waits, up to 3 s, for a frame that loads or unloads no screen: such a frame drops it.
     * Then the game runs until the key is taken, so that a slow frame gets no second press.
     */
    public static boolean press(org.robolectric.android.controller.ActivityController<? extends Activity> game, String key, java.util.function.BooleanSupplier done, int ms) throws Exception {
        runUntil(game, Device::steady, 3000);
        play(game, java.util.Collections.singletonList("key " + key));
        runUntil(game, () -> done.getAsBoolean() || keysTaken(), 10000);
        return runUntil(game, done, ms);
    }

    /** Presses the key, again while it was lost (a key pressed as a window opens is dropped), until done holds. */
    public static boolean pressUntil(org.robolectric.android.controller.ActivityController<? extends Activity> controller, String key, java.util.function.BooleanSupplier done, int ms) throws Exception {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++)
            press(controller, key, done, ms);
        return done.getAsBoolean();
    }

    /** Presses a cursor key until the cursor of the window on top moves (a MenuScreen's cursor, its option 0x20000). */
    public static boolean moveCursor(org.robolectric.android.controller.ActivityController<? extends Activity> controller, String key) throws Exception {
        game.menu.GameForm top = (game.menu.GameForm) game.menu.GameLoop.getInstance().topScreen();
        int from = top.getOption(0x20000, 0);
        return pressUntil(controller, key, () -> top.getOption(0x20000, 0) != from, 2000);
    }

    /** The mode of the MenuScreen on top, else -1. */
    public static int mode() {
        Object top = game.menu.GameLoop.getInstance() == null ? null : game.menu.GameLoop.getInstance().topScreen();
        return top instanceof game.menu.MenuScreen ? ((game.menu.MenuScreen) top).mode : -1;
    }

    /** From the title's start menu: 继续 with no save, the inn's name, then the map with its welcome talk read. */
    public static void newInn(org.robolectric.android.controller.ActivityController<? extends Activity> controller, String name) throws Exception {
        assertTrue("the title", runUntil(controller, () -> mode() == 14, 30000));
        dialogOn(controller, "DPAD_CENTER");
        play(controller, java.util.Arrays.asList("text " + name, "answer yes"));
        assertTrue("the map", runUntil(controller, () -> game.menu.GameLoop.getInstance().getScreen(0) == game.GameState.getInstance().statusInfo, 10000));
        settle(controller);
    }

    /** Presses the key, again while it was lost, until a new dialog shows; returns it. */
    public static AlertDialog dialogOn(org.robolectric.android.controller.ActivityController<? extends Activity> controller, String key) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog on " + key, pressUntil(controller, key, () -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 4000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** From the map: 菜单, up to its last row 系统, and into it. */
    public static void systemMenu(org.robolectric.android.controller.ActivityController<? extends Activity> controller) throws Exception {
        settle(controller);
        assertTrue("the main menu", pressUntil(controller, "SOFT_RIGHT", () -> mode() == 2, 4000));
        cursorTo(controller, "DPAD_UP", -1);
        assertTrue("the system menu", pressUntil(controller, "DPAD_CENTER", () -> mode() == 4, 4000));
    }

    /**
     * Presses a cursor key, a move at a time, until the cursor of the window on top stands on the
     * row (counted from a MenuScreen's end when below 0): a press taken late, once it was pressed
     * again, moves it twice, and the menus wrap.
     */
    public static void cursorTo(org.robolectric.android.controller.ActivityController<? extends Activity> controller, String key, int row) throws Exception {
        game.menu.GameForm top = (game.menu.GameForm) game.menu.GameLoop.getInstance().topScreen();
        if (row < 0) {
            java.lang.reflect.Field rows = game.menu.MenuScreen.class.getDeclaredField("choices");
            rows.setAccessible(true);
            row += ((int[][]) rows.get(top)).length;
        }
        while (top.getOption(0x20000, 0) != row)
            assertTrue(moveCursor(controller, key));
    }

    /** A step that answers a dialog waits for one to show, as a person would, up to 30 s. */
    private static void awaitDialog(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        AlertDialog d;
        while (((d = ShadowAlertDialog.getLatestAlertDialog()) == null || !d.isShowing())
                && System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static List<String> script(String path) throws java.io.IOException {
        return path == null ? java.util.Collections.singletonList("wait 8000") : Files.readAllLines(new File(path).toPath());
    }

    /**
     * A finger's stroke: down, a move when it ends elsewhere, then up, each taken by the game in a
     * frame of its own (the touch layer keeps only where a touch began and where it is now).
     */
    private static void stroke(org.robolectric.android.controller.ActivityController<? extends Activity> controller, View root, String x1, String y1, String x2, String y2) throws Exception {
        app.battle.EffectLayer layer = app.battle.MainScene.mainPanel;
        touch(root, MotionEvent.ACTION_DOWN, x1, y1);
        runUntil(controller, layer::isPendingDrag, 2000);
        int x = layer.pointerX, y = layer.pointerY;
        if (!x1.equals(x2) || !y1.equals(y2)) {
            touch(root, MotionEvent.ACTION_MOVE, x2, y2);
            runUntil(controller, () -> layer.pointerX != x || layer.pointerY != y, 2000);
        }
        touch(root, MotionEvent.ACTION_UP, x2, y2);
        runUntil(controller, () -> !layer.isPendingDrag(), 2000);
    }

    private static void touch(View root, int action, String x, String y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void key(Activity activity, int action, String name) {
        activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        public void addCallback(Callback c) { callbacks.add(c); }
        public void removeCallback(Callback c) { callbacks.remove(c); }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int w, int h) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean on) { }
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { frame(bitmap); }
        public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        public Surface getSurface() { return null; }
    }
}
