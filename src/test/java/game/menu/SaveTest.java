package game.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import game.GameState;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.data.FileCache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Title, new game, save and continue, each test a new start of the app behind the licence check. */
@RunWith(NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class SaveTest {
    private ActivityController<? extends Activity> game;
    private final GameState gameState = GameState.getInstance();

    /** Starts behind the check and plays steps from the title. */
    private void start(String... steps) throws Exception {
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
        BehindCheck.write();
        waitFor(() -> Device.mode() == 14);
        play(steps);
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            play("wait 200");
        assertTrue(done.getAsBoolean());
    }

    /** 继续 or 重新开始 on the title, up to the name input, which gets name. */
    private void name(String name) throws Exception {
        Device.dialogOn(game, "DPAD_CENTER");
        play("text " + name, "answer yes", "wait 500");
    }

    /** Presses the key, again while it was lost, until done holds. */
    private void press(String key, java.util.function.BooleanSupplier done) throws Exception {
        assertTrue(key, Device.pressUntil(game, key, done, 4000));
    }

    private void play(String... steps) throws Exception {
        Device.play(game, Arrays.asList(steps));
    }

    /** From the title: 继续 with no save asks the name, then the map and its welcome talk, then the save screen. */
    private void newGameAndSave() throws Exception {
        name("汤宿");
        waitFor(() -> Device.mode() == 0);
        for (int i = 0; i < 20 && Device.mode() == 0; i++)
            play("key DPAD_CENTER", "wait 200");
        press("SOFT_LEFT", () -> Device.mode() == 8);
        waitFor(() -> gameState.graphicsCache.ints[6] >= 0);
        play("key DPAD_CENTER", "wait 300");
    }

    /** Back to the map, then 菜单 → 系统 (the last row) → 回标题页 (the row before the last), and the title loaded. */
    private void toTitle() throws Exception {
        Device.systemMenu(game);
        Device.cursorTo(game, "DPAD_UP", -2);
        press("DPAD_CENTER", () -> Device.mode() != 4);
        assertTrue("the title", Device.runUntil(game, () -> Device.mode() == 14, 30000));
    }

    @After
    public void end() {
        game.pause().stop().destroy();
    }

    @Test
    public void newGameOpensTheMap() throws Exception {
        start();
        name("");
        waitFor(() -> Device.mode() == 14);
        assertNull("an empty name is refused", gameState.gameData);
        name("汤宿");
        waitFor(() -> GameLoop.getInstance().getScreen(0) == gameState.statusInfo);
        assertSame(gameState.statusInfo, GameLoop.getInstance().getScreen(0));
        assertEquals("汤宿", gameState.gameData.strings[0]);
        assertEquals(300000, gameState.gameData.longs[0]);
    }

    @Test
    public void saveThenContinueRestoresMoneyDateAndName() throws Exception {
        start();
        newGameAndSave();
        int[] v = gameState.gameData.ints;
        int date = v[0] * 10000 + v[1] * 100 + v[2];
        long money = gameState.gameData.longs[0];
        assertEquals(date, gameState.graphicsCache.ints[6]);
        assertEquals("汤宿", gameState.graphicsCache.strings[2]);
        assertEquals(String.valueOf(money), gameState.graphicsCache.strings[4]);
        gameState.gameData.longs[0] = 1;
        gameState.gameData.strings[0] = "x";
        toTitle();
        press("DPAD_CENTER", () -> GameLoop.getInstance().getScreen(0) == gameState.statusInfo);
        v = gameState.gameData.ints;
        assertEquals(date, v[0] * 10000 + v[1] * 100 + v[2]);
        assertEquals(money, gameState.gameData.longs[0]);
        assertEquals("汤宿", gameState.gameData.strings[0]);
    }

    @Test
    public void damagedSaveIsRefused() throws Exception {
        start();
        newGameAndSave();
        toTitle();
        // One byte of the manual save's file (slot 0, entry 1) changed: its checksum no longer fits.
        java.io.File file = game.get().getFileStreamPath("0001");
        byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
        b[b.length / 2] ^= 1;
        java.nio.file.Files.write(file.toPath(), b);
        AlertDialog dialog = Device.dialogOn(game, "DPAD_CENTER");
        assertEquals("错误", shadowOf(dialog).getTitle());
        assertEquals("读取失败。", shadowOf(dialog).getMessage());
    }

    @Test
    public void deleteEmptiesTheSlot() throws Exception {
        start();
        newGameAndSave();
        toTitle();
        // 删除 is the third row; its prompt preselects 否.
        Device.cursorTo(game, "DPAD_DOWN", 2);
        press("DPAD_CENTER", () -> Device.mode() == 1);
        Device.cursorTo(game, "DPAD_LEFT", 0);
        press("DPAD_CENTER", () -> gameState.graphicsCache.ints[6] == -1);
        assertEquals("旅馆名", shadowOf(Device.dialogOn(game, "DPAD_CENTER")).getTitle());
    }
}
