package game.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import game.GameState;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.util.Arrays;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import ralrarex.android.ui.ScreenLock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's system submenu (mode 4) as the map opens it, behind the licence check. */
@RunWith(NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class SystemMenuTest {
    private ActivityController<? extends Activity> game;

    /** New game from the title, its welcome talk read, then 菜单 → 系统 (the last row). */
    private void openSystemMenu() throws Exception {
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
        BehindCheck.write();
        Device.newInn(game, "Onsen");
        Device.systemMenu(game);
    }

    /** Down to the row, then the key pressed until done holds. */
    private void row(int row, String key, java.util.function.BooleanSupplier done) throws Exception {
        Device.cursorTo(game, "DPAD_DOWN", row);
        assertTrue(Device.pressUntil(game, key, done, 4000));
    }

    /** The system menu's row, moved to with the down key, opened. */
    private void row(int row, java.util.function.BooleanSupplier opened) throws Exception {
        row(row, "DPAD_CENTER", opened);
    }

    private static MenuScreen top() {
        return (MenuScreen) GameLoop.getInstance().topScreen();
    }

    @After
    public void end() {
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /** From the system menu: 结束游戏 (its last row) and 是 in its prompt, which preselects 否; returns the confirmation. */
    private AlertDialog quit() throws Exception {
        MenuScreen system = top();
        Device.cursorTo(game, "DPAD_UP", -1);
        assertTrue(Device.pressUntil(game, "DPAD_CENTER", () -> GameLoop.getInstance().topScreen() != system, 4000));
        Device.cursorTo(game, "DPAD_LEFT", 0);
        return Device.dialogOn(game, "DPAD_CENTER");
    }

    @Test
    public void quitGoesOnAfterNoAndEndsTheGameOnYes() throws Exception {
        openSystemMenu();
        AlertDialog confirm = quit();
        assertEquals("确认", shadowOf(confirm).getTitle());
        Device.play(game, Arrays.asList("answer no"));
        Device.settle(game);
        assertSame("the map", GameState.getInstance().statusInfo, GameLoop.getInstance().topScreen());
        int[] date = GameState.getInstance().gameData.ints;
        int second = date[3];
        assertTrue("time runs on", Device.runUntil(game, () -> date[3] != second, 10000));
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        Device.systemMenu(game);
        quit();
        Device.play(game, Arrays.asList("answer yes"));
        assertTrue(Device.runUntil(game, () -> game.get().isFinishing(), 5000));
    }

    @Test
    public void settingsAreKeptAndTheRotationApplied() throws Exception {
        openSystemMenu();
        row(1, () -> Device.mode() == 6);
        GameState gameState = GameState.getInstance();
        int[] settings = gameState.graphicsCache.settings;
        int bgm = settings[3];
        // Row 2 is the BGM level.
        row(2, "DPAD_RIGHT", () -> settings[3] == bgm + 1);
        // The last row, 画面旋转: 自动 (-1) lets the screen follow the device, 固定 keeps the orientation now; the locale stays.
        java.util.Locale locale = game.get().getResources().getConfiguration().getLocales().get(0);
        row(5, "DPAD_LEFT", () -> settings[19] == -1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.get().getRequestedOrientation());
        assertTrue(Device.pressUntil(game, "DPAD_LEFT", () -> settings[19] == Configuration.ORIENTATION_PORTRAIT, 2000));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.get().getRequestedOrientation());
        assertEquals(locale, game.get().getResources().getConfiguration().getLocales().get(0));
        // 返回 saves and closes.
        assertTrue(Device.pressUntil(game, "SOFT_RIGHT", () -> Device.mode() == 4, 4000));
        settings[3] = settings[19] = 0;
        assertTrue(gameState.isReady());
        assertEquals(bgm + 1, gameState.graphicsCache.settings[3]);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, gameState.graphicsCache.settings[19]);
    }

    private static Object field(Object screen, String name) {
        try {
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void helpPagesTurn() throws Exception {
        openSystemMenu();
        row(2, () -> Device.mode() == 7);
        MenuScreen help = top();
        assertTrue(GameState.getInstance().helpPages.length > 1);
        assertTrue(Device.pressUntil(game, "DPAD_RIGHT", () -> field(help, "page").equals(1), 2000));
        assertTrue(Device.pressUntil(game, "SOFT_RIGHT", () -> Device.mode() == 4, 4000));
    }

    @Test
    public void rankFormShowsBothPages() throws Exception {
        openSystemMenu();
        row(3, () -> GameLoop.getInstance().topScreen() instanceof RankForm);
        Object rank = GameLoop.getInstance().topScreen();
        assertTrue(Device.pressUntil(game, "DPAD_RIGHT", () -> field(rank, "pageIndex").equals(1), 2000));
        assertTrue(Device.pressUntil(game, "DPAD_RIGHT", () -> field(rank, "pageIndex").equals(0), 2000));
        assertTrue(Device.pressUntil(game, "SOFT_RIGHT", () -> Device.mode() == 4, 4000));
    }

    @Test
    public void fifteenYearsEndInTheScoreWhoseBestIsKept() throws Exception {
        openSystemMenu();
        Device.settle(game);
        GameState gameState = GameState.getInstance();
        assertSame(gameState.statusInfo, GameLoop.getInstance().topScreen());
        // The last day of the fifteenth year.
        int[] v = gameState.gameData.ints;
        v[0] = 15;
        v[1] = 2;
        v[2] = 3;
        v[3] = 60000;
        MenuScreen score = null;
        for (int i = 0; i < 150 && score == null; i++) {
            Device.play(game, Arrays.asList(i % 5 == 4 ? "key DPAD_CENTER" : "wait 200"));
            Object t = GameLoop.getInstance().topScreen();
            score = t instanceof MenuScreen && ((MenuScreen) t).mode == 11 ? (MenuScreen) t : null;
        }
        assertNotNull("the final score", score);
        for (int i = 0; i < 60 && GameLoop.getInstance().topScreen() == score; i++)
            Device.play(game, Arrays.asList("key DPAD_CENTER", "wait 300"));
        assertNotSame(score, GameLoop.getInstance().topScreen());
        long best = gameState.bestScore();
        assertTrue(best > 0);
        assertEquals("Onsen", gameState.graphicsCache.strings[0]);
        gameState.setBestScore(0);
        assertTrue(gameState.isReady());
        assertEquals(best, gameState.bestScore());
    }

    private static MediaPlayer effect() {
        return ((MediaPlayer[]) field(ScreenLock.getInstance(), "players"))[1];
    }

    @Test
    public void soundEffectsPlayAtTheSetLevelAndStopWhileADialogTakesAVolumeKey() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openSystemMenu();
        row(1, () -> Device.mode() == 6);
        int[] settings = GameState.getInstance().graphicsCache.settings;
        int se = settings[4];
        // Row 3 is the sound effects' level: a change plays sound 6 at the new level.
        row(3, "DPAD_LEFT", () -> settings[4] == se - 1);
        assertTrue(Device.runUntil(game, () -> effect() != null, 4000));
        MediaPlayer effect = effect();
        assertTrue(effect.isPlaying());
        assertEquals((se - 1) * 51 / 255f, shadowOf(effect).getLeftVolume(), 0.001f);
        // Back to the system menu, then the quit prompt: its dialog takes the volume key and the sound pauses.
        assertTrue(Device.pressUntil(game, "SOFT_RIGHT", () -> Device.mode() == 4, 4000));
        AlertDialog dialog = quit();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(effect.isPlaying());
    }

    @Test
    public void soundEffectsTakeTheKeptLevelAtAStart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
        // A restart: the system record that an earlier run kept, with the effects at level 1.
        BehindCheck.write();
        GameState gameState = GameState.getInstance();
        gameState.graphicsCache.settings[4] = 1;
        gameState.saveGame();
        assertTrue("the title", Device.runUntil(game, () -> Device.mode() == 14, 30000));
        gameState.playSound(6);
        assertEquals(51 / 255f, shadowOf(effect()).getLeftVolume(), 0.001f);
    }
}
