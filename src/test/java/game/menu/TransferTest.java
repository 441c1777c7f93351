package game.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import game.GameState;
import gameserver.SaveServer;
import harness.BehindCheck;
import harness.Device;
import harness.NewProcess;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import ralrarex.android.data.FileCache;
import ralrarex.android.io.PackedRecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Save transfer and links, played through the screens, with the save server stand-in on loopback. */
@RunWith(NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class TransferTest {
    /** The boot ends in the licence error; holding the report key (#) while answering it opens the transfer screen. */
    static final List<String> TO_TRANSFER = Arrays.asList("wait 9000", "hold POUND", "answer yes", "wait 1000", "release POUND");
    /** Sends manual save 1 (the second row): confirm, yes. */
    static final List<String> SEND_SAVE_1 = Arrays.asList("key DPAD_DOWN", "key ENTER", "wait 1000", "answer yes", "wait 4000");

    private SaveServer server;
    private ActivityController<? extends Activity> game;

    @Before
    public void start() throws Exception {
        server = SaveServer.start(0);
        // Read by ServerUrls when the game first uses it, in this test's sandbox.
        System.setProperty("server.url", "http://127.0.0.1:" + server.port());
        game = Device.create(new Intent().setClassName("net.pelratra.android.onsen_jamod", "net.pelratra.android.onsen_jamod.Main"));
    }

    @After
    public void end() {
        game.pause().stop().destroy();
        server.stop();
    }

    /** A fresh system record (a licence check due) and a game of over 51200 bytes in manual save 1. */
    private static void writeSave() {
        GameState gameState = GameState.getInstance();
        gameState.initialize();
        PackedRecord save = new PackedRecord(GameState.defaultUnits, GameState.statusFlags, GameState.maxValues, GameState.emptyMessages, GameState.bufferSizes);
        save.ints[0] = 2;
        save.longs[0] = 123456;
        save.strings[0] = "松の湯";
        new Random(1).nextBytes(save.blobs[0] = new byte[60000]);
        FileCache.forSlot(0).writeEntry(1, save.toByteArray());
        gameState.graphicsCache.ints[6] = 20000;
        gameState.graphicsCache.strings[2] = save.strings[0];
        gameState.graphicsCache.strings[4] = String.valueOf(save.longs[0]);
        gameState.saveGame();
    }

    private static List<String> script(List<String>... parts) {
        List<String> all = new ArrayList<>();
        for (List<String> p : parts)
            all.addAll(p);
        return all;
    }

    private static List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            texts.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        return texts;
    }

    /** The "save" file at the stand-in: "save0", version 2, the slot, then the slot file's record length-prefixed. */
    private void assertArrivedWhole() {
        byte[] sent = server.upload("android_id", "save"), record = FileCache.read(0, 1);
        assertNotNull("save uploaded", sent);
        assertArrayEquals(new byte[] { 's', 'a', 'v', 'e', '0', 2, 0, 0, 0, (byte) (record.length >> 8), (byte) record.length }, Arrays.copyOf(sent, 11));
        assertArrayEquals(record, Arrays.copyOfRange(sent, 11, sent.length));
        assertTrue(new String(server.upload("android_id", "info")).endsWith("\nsave1"));
        assertTrue(dialogs().get(dialogs().size() - 1).startsWith("传送完毕。"));
    }

    @Test
    public void errorReportThenASaveUploadedArrivesWhole() throws Exception {
        writeSave();
        Device.play(game, script(TO_TRANSFER, Arrays.asList("key DPAD_UP", "key ENTER", "wait 500", "answer yes", "key DPAD_DOWN"),
                SEND_SAVE_1, Arrays.asList("answer yes", "wait 1000")));
        assertEquals("IOException", dialogs().get(1));
        assertArrivedWhole();
    }

    @Test
    public void failedChunkIsRetriedAfterTheError() throws Exception {
        writeSave();
        server.failures = 1;
        Device.play(game, script(TO_TRANSFER, SEND_SAVE_1, Arrays.asList("answer yes", "wait 4000", "answer yes", "wait 1000")));
        assertEquals(0, server.failures);
        assertTrue(dialogs().contains("发生错误\n是否重试？"));
        assertArrivedWhole();
    }

    /** Behind the check: a new inn from the title, then the system menu. */
    private void systemMenu() throws Exception {
        BehindCheck.write();
        Device.newInn(game, "松の湯");
        Device.systemMenu(game);
    }

    @Test
    public void aRowsLinkStartsTheViewIntent() throws Exception {
        List<String> views = new ArrayList<>();
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                if (Intent.ACTION_VIEW.equals(intent.getAction()))
                    views.add(intent.getDataString());
                return null;
            }
        });
        systemMenu();
        // The game menu's soft key for the link list; its second row.
        assertTrue(Device.pressUntil(game, "SOFT_LEFT", () -> GameLoop.getInstance().topScreen() instanceof LineupForm, 4000));
        Device.cursorTo(game, "DPAD_DOWN", 1);
        assertTrue(Device.pressUntil(game, "ENTER", () -> !views.isEmpty(), 4000));
        assertEquals(Arrays.asList("http://127.0.0.1:8080/game?pid=25"), views);
    }

    @Test
    public void siteKeyHeldWhileTheLinkListOpensOpensTheTransferScreen() throws Exception {
        systemMenu();
        // The system menu's 网站 key (keypad slot 2) is touched and held over 5 s; the soft key opens the link list under it.
        Device.play(game, Arrays.asList("press 40 405", "wait 6000"));
        assertTrue(Device.pressUntil(game, "SOFT_LEFT", () -> GameLoop.getInstance().topScreen() instanceof SaveTransferForm, 4000));
        Device.play(game, Arrays.asList("lift 40 405", "wait 500"));
        assertTrue(GameLoop.getInstance().topScreen() instanceof SaveTransferForm);
    }
}
