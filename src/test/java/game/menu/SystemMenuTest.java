package game.menu;

import android.app.Activity;
import android.content.Intent;
import game.GameState;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    private void openSystemMenu(String... then) throws Exception {
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
        BehindCheck.write();
        // The title's start menu first: a key before it opens is lost.
        for (int i = 0; i < 150 && !(GameLoop.getInstance() != null && GameLoop.getInstance().topScreen() instanceof MenuScreen && top().mode2 == 14); i++)
            Device.play(game, Arrays.asList("wait 200"));
        List<String> steps = new ArrayList<>(Arrays.asList("wait 500", "key DPAD_CENTER", "wait 1500", "text Onsen", "answer yes", "wait 3000"));
        for (int i = 0; i < 5; i++) steps.addAll(Arrays.asList("key DPAD_CENTER", "wait 400"));
        steps.addAll(Arrays.asList("wait 600", "key SOFT_RIGHT", "wait 1000", "key DPAD_UP", "wait 500", "key DPAD_CENTER", "wait 1000"));
        steps.addAll(Arrays.asList(then));
        Device.play(game, steps);
    }

    private static MenuScreen top() {
        return (MenuScreen) GameLoop.getInstance().topScreen();
    }

    @After
    public void end() {
        if (!game.get().isDestroyed()) game.pause().stop().destroy();
    }

    @Test
    public void quitOnYesEndsTheGame() throws Exception {
        openSystemMenu();
        assertEquals(4, top().mode2);
        // 结束游戏 is the last row; its prompt preselects 否.
        Device.play(game, Arrays.asList("key DPAD_UP", "wait 500", "key DPAD_CENTER", "wait 800", "key DPAD_LEFT", "wait 500", "key DPAD_CENTER", "wait 800", "answer yes", "wait 2000"));
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void settingsAreKeptInTheSystemRecord() throws Exception {
        openSystemMenu("key DPAD_DOWN", "wait 500", "key DPAD_CENTER", "wait 800");
        assertEquals(6, top().mode2);
        GameState gameState = GameState.getInstance();
        int bgm = gameState.graphicsCache.settings[3];
        // Row 2 is the BGM level; 返回 saves and closes.
        Device.play(game, Arrays.asList("key DPAD_DOWN", "wait 500", "key DPAD_DOWN", "wait 500", "key DPAD_RIGHT", "wait 500", "key SOFT_RIGHT", "wait 1000"));
        assertEquals(4, top().mode2);
        assertEquals(bgm + 1, gameState.graphicsCache.settings[3]);
        gameState.graphicsCache.settings[3] = 0;
        assertTrue(gameState.isReady());
        assertEquals(bgm + 1, gameState.graphicsCache.settings[3]);
    }

    private static int field(Object screen, String name) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(screen);
    }

    @Test
    public void helpPagesTurn() throws Exception {
        openSystemMenu("key DPAD_DOWN", "wait 500", "key DPAD_DOWN", "wait 500", "key DPAD_CENTER", "wait 800");
        MenuScreen help = top();
        assertEquals(7, help.mode2);
        assertTrue(GameState.getInstance().helpPages.length > 1);
        Device.play(game, Arrays.asList("key DPAD_RIGHT", "wait 500"));
        assertEquals(1, field(help, "selectedIndex2"));
        Device.play(game, Arrays.asList("key SOFT_RIGHT", "wait 800"));
        assertEquals(4, top().mode2);
    }

    @Test
    public void rankFormShowsBothPages() throws Exception {
        openSystemMenu("key DPAD_DOWN", "wait 500", "key DPAD_DOWN", "wait 500", "key DPAD_DOWN", "wait 500", "key DPAD_CENTER", "wait 800");
        Object rank = GameLoop.getInstance().topScreen();
        assertTrue(rank instanceof RankForm);
        Device.play(game, Arrays.asList("key DPAD_RIGHT", "wait 500"));
        assertEquals(1, field(rank, "pageIndex"));
        Device.play(game, Arrays.asList("key DPAD_RIGHT", "wait 500", "key SOFT_RIGHT", "wait 800"));
        assertEquals(0, field(rank, "pageIndex"));
        assertEquals(4, top().mode2);
    }

    @Test
    public void fifteenYearsEndInTheScoreWhoseBestIsKept() throws Exception {
        openSystemMenu("key SOFT_RIGHT", "wait 800", "key SOFT_RIGHT", "wait 1000");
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
            score = t instanceof MenuScreen && ((MenuScreen) t).mode2 == 11 ? (MenuScreen) t : null;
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

    @Test
    public void soundEffectsPlayAtTheSetLevelAndStopWhileADialogTakesAVolumeKey() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openSystemMenu("key DPAD_DOWN", "wait 500", "key DPAD_CENTER", "wait 800");
        assertEquals(6, top().mode2);
        int se = GameState.getInstance().graphicsCache.settings[4];
        // Row 3 is the sound effects' level: a change plays sound 6 at the new level.
        Device.play(game, Arrays.asList("key DPAD_DOWN", "wait 500", "key DPAD_DOWN", "wait 500", "key DPAD_DOWN", "wait 500", "key DPAD_LEFT", "wait 500"));
        assertEquals(se - 1, GameState.getInstance().graphicsCache.settings[4]);
        java.lang.reflect.Field f = ScreenLock.class.getDeclaredField("players");
        f.setAccessible(true);
        MediaPlayer effect = ((MediaPlayer[]) f.get(ScreenLock.getInstance()))[1];
        assertTrue(effect.isPlaying());
        assertEquals((se - 1) * 51 / 255f, shadowOf(effect).getLeftVolume(), 0.001f);
        // From 设置 up to the quit row; the quit prompt's dialog takes the volume key: the sound pauses.
        Device.play(game, Arrays.asList("key SOFT_RIGHT", "wait 1000", "key DPAD_UP", "wait 500", "key DPAD_UP", "wait 500", "key DPAD_CENTER", "wait 800", "key DPAD_LEFT", "wait 500", "key DPAD_CENTER", "wait 800"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(effect.isPlaying());
    }
}
