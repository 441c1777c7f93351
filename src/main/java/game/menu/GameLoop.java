package game.menu;


import app.battle.MainScene;
import game.GameState;
import ralrarex.android.gesture.ResourceSet;
import ralrarex.android.screen.Screen;
import ralrarex.android.screen.ScreenManager;
import ralrarex.android.ui.Display;

/**
 * Main frame loop.
 *
 * <p>Each frame waits until the target frame time has passed, counts frames
 * per second, advances a short timed state and tracks changes of the top
 * screen.</p>
 */
public final class GameLoop extends ScreenManager {
    protected GameLoop() {
    }

    private long lastUpdateTime;
    private int targetFps = 21;
    private int frameRate = 1;

    /**
     * 0 = idle, 1 = starting (becomes 2 on the next frame),
     * 2 = counting timeLeft down to 0.
     */
    private int state;

    private int tickCounter;

    /** Milliseconds left while state is 2. */
    private int timeLeft;

    private long startTime = System.currentTimeMillis();
    private int frameCounter;
    private int lastStatus = -1;
    private int lastSub = -1;
    private int lastSub2;
    private static GameLoop instance = null;
    private boolean paused;

    public static GameLoop getInstance() {
        if (instance == null) instance = new GameLoop();
        return instance;
    }

    /**
     * Start-up: the shell's two scenes, then the first screen. GameState.getInstance() has
     * already given FileCache the slot-1 file names.
     */
    public final void initialize(Screen first) {
        MainScene.initialize();
        pushScreen(null, first);
    }

    public void setTargetFps(int fps) {
        // The value is stored one higher than requested and getFrameRate subtracts it back.
        // Example: setTargetFps(20) gives a frame time of 1000/21 = 47 ms.
        targetFps = fps + 1;
    }

    @Override
    public final void requestPop() {
        super.requestPop();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        Screen scr = topScreen();
        // Screens with order 4 are cast to MenuScreen; any other class with that order fails the
        // cast.
        if (scr.order == 4) {
            MenuScreen ls = (MenuScreen) scr;
            // Returning to the same order-4 screen while mode stays 0 but kind has changed sets
            // hoverCount to 5.
            if (scr.order == lastStatus && ls.mode == 0 && ls.mode == lastSub && ls.kind != lastSub2) {
                ls.hoverCount = 5;
            }
            lastSub = ls.mode;
            lastSub2 = ls.kind;
        }
        lastStatus = scr.order;
    }

    /**
     * Per-frame step. Waits until the frame time has passed, updates the
     * frames-per-second count and the timed state, then runs the base step.
     */
    @Override
    protected final void onStop() {
        GameState.getInstance();
        // targetFps must not be 0; setTargetFps(-1) would make this division throw.
        int frameTime = 1000 / targetFps;
        if (!paused) {
            try {
                Display dis = Display.getInstance();
                ResourceSet resources = dis.getResourceSet();
                // The loop polls resources on every pass so input keeps being read during the
                // wait; when paused there is no wait at all.
                while (System.currentTimeMillis() - startTime < frameTime) {
                    Thread.sleep(0L);
                    resources.flush();
                }
            } catch (Exception ignored) {
            }
        }
        long delta = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        if (delta < 0L) delta = frameTime;

        // Once per second frameRate takes the number of frames counted in that second, never less
        // than 1.
        if (System.currentTimeMillis() - lastUpdateTime >= 1000L) {
            frameRate = frameCounter;
            if (frameRate <= 0) frameRate = 1;
            frameCounter = 0;
            lastUpdateTime = System.currentTimeMillis();
        } else {
            frameCounter++;
        }

        // State 1 lasts exactly one frame before the countdown begins.
        if (state == 1) {
            state = 2;
        } else if (state == 2) {
            timeLeft = (int) (timeLeft - delta);
            if (timeLeft <= 0) {
                state = 0;
                timeLeft = 0;
            }
        }

        // When the counter reaches Integer.MAX_VALUE the modulo turns it back to 0 instead of
        // letting it overflow to a negative value.
        tickCounter = ++tickCounter % Integer.MAX_VALUE;

        super.onStop();
    }

    /** Returns the value last passed to setTargetFps. */
    public final int getFrameRate() {
        return targetFps - 1;
    }
}
