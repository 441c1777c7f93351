package game.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import game.GameState;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import ralrarex.android.data.FileCache;
import ralrarex.android.io.DataStreams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game activity as the splash starts it, each test a new start of the app. */
@RunWith(NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class StartTest {
    private ActivityController<? extends Activity> game;

    private void start() throws Exception {
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
    }

    private void play(int ms) throws Exception {
        Device.play(game, Collections.singletonList("wait " + ms));
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
    }

    @After
    public void end() {
        game.pause().stop().destroy();
    }

    @Test
    public void bootLoadsTheDataToTheTitleBehindTheCheck() throws Exception {
        start();
        BehindCheck.write();
        play(15000);
        GameState gameState = GameState.getInstance();
        assertTrue(gameState.facilityTypes.length > 0 && gameState.titleSprite != null);
        GameLoop loop = GameLoop.getInstance();
        assertSame(gameState.mainScreen, loop.getScreen(0));
        assertEquals(14, ((MenuScreen) loop.topScreen()).mode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void freshInstallEndsInTheLicenceError() throws Exception {
        start();
        play(12000);
        assertDialog("错误", "认证失败。");
        assertNull(GameState.getInstance().titleSprite);
    }

    @Test
    public void brokenTableFailsTheLoad() throws Exception {
        start();
        BehindCheck.write();
        // Slot 1 without file names reads the app's files: its entry 0, the data archive, is one
        // whose news table has a row without title and body.
        FileCache.setFileNames(null);
        String[] names = { "manual.txt", "talk.txt", "news.txt" };
        byte[][] texts = { "help".getBytes(), "0\t-1\thello".getBytes(), "1".getBytes() };
        ByteArrayOutputStream payload = new ByteArrayOutputStream(), dat = new ByteArrayOutputStream();
        int[] offsets = new int[3];
        for (int i = 0; i < 3; i++) {
            offsets[i] = payload.size();
            DataStreams.writeInt(payload, texts[i].length);
            DataStreams.writeRaw(payload, texts[i]);
        }
        DataStreams.writeInt(dat, 0);
        DataStreams.writeInt(dat, payload.size());
        DataStreams.writeInt(dat, 3);
        for (String name : names) {
            DataStreams.writeInt(dat, name.length());
            DataStreams.writeRaw(dat, name.getBytes());
        }
        for (int v : offsets) DataStreams.writeInt(dat, v);
        for (byte[] t : texts) DataStreams.writeInt(dat, t.length);
        DataStreams.writeRaw(dat, new byte[3]);
        DataStreams.writeRaw(dat, payload.toByteArray());
        FileCache.forSlot(1).writeEntry(0, dat.toByteArray());
        play(12000);
        assertDialog("错误", "读取失败。");
    }

    @Test
    public void twelveHourClockShowsTwelveAtNoon() throws Exception {
        start();
        assertTrue(Device.runUntil(game, () -> app.battle.MainScene.subPanel != null, 9000));
        // The zone whose hour is now 12; the status bar draws its clock, and each digit drawn is one region.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((12 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour()) * 3600000, "noon"));
        java.util.List<Float> drawn = new java.util.ArrayList<>();
        ralrarex.android.ui.ColorUtil g = new ralrarex.android.ui.ColorUtil(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888))) {
            @Override
            public void drawImage(ralrarex.android.ui.Sprite img, float dx, float dy, float dw, float dh, float sx, float sy, float sw, float sh) {
                drawn.add(dx);
            }
        };
        java.lang.reflect.Method clock = app.battle.StatusBar.class.getDeclaredMethod("drawClock", ralrarex.android.ui.ColorUtil.class, float.class, float.class);
        clock.setAccessible(true);
        try {
            clock.invoke(app.battle.MainScene.subPanel, g, 320f, 143f);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        // The PM mark, "12", the colon and two minute digits.
        assertEquals(6, drawn.size());
    }

    @Test
    public void throwInAScreenShowsTheErrorDialog() throws Exception {
        start();
        GameLoop.getInstance().pushScreen(null, new GameForm(5) {
            @Override
            public boolean load() {
                throw new IllegalStateException("a screen fails");
            }
        });
        play(9000);
        assertDialog("错误", "发生错误。");
    }
}
