/*
 * Tests the save cache: a save written through FileCache comes back unchanged, a file altered on
 * disk is refused with a ChecksumException, and the checksum helper is plain CRC-32. Each test
 * first creates a bare application activity, and the test files are kept in that application's
 * private storage.
 */
package ralrarex.android.data;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.io.ChecksumException;
import ralrarex.android.io.Crc32;
import ralrarex.android.screen.ScreenManager;
import ralrarex.android.ui.IApplication;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    /** An application with no game, for the framework code that asks for IApplication.getInstance(). */
    public static class App extends IApplication {
        protected void runGame() {}
        public void requestStop() {}
        public ScreenManager getMessageQueue() { return null; }
    }

    private IApplication app;

    @Before
    public void start() {
        // Only create() is run; the activity is kept so the damage test can open the cache's files
        // directly.
        app = Robolectric.buildActivity(App.class).create().get();
    }

    @Test
    public void saveIsReadBack() {
        byte[] save = "hotel,3,1200".getBytes();
        FileCache.write(save);
        // FileCache.write stores the save where read(0, 1) finds it, slot 0 entry 1.
        assertArrayEquals(save, FileCache.read(0, 1));
    }

    @Test
    public void damagedSaveIsRefused() throws Exception {
        FileCache.forSlot(0).writeEntry(2, "hotel,3,1200".getBytes());
        // Entry 2 of slot 0 is stored as the file 0002; twenty bytes are read and written back
        // whole, so byte 12 must lie inside the stored file for the flip to damage it.
        byte[] file = new byte[20];
        try (FileInputStream in = app.openFileInput("0002")) { in.read(file); }
        // A single flipped bit always changes a CRC-32, so read must throw rather than hand back
        // the altered bytes.
        file[12] ^= 1;
        try (FileOutputStream out = app.openFileOutput("0002", 0)) { out.write(file); }
        try {
            FileCache.read(0, 2);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ChecksumException);
        }
    }

    @Test
    public void checksumIsCrc32() {
        // CRC-32's check value, the checksum of the nine digits.
        assertEquals(0xCBF43926L, Crc32.checksum("123456789".getBytes()));
    }
}
