package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.data.FileCacheTest;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataArchiveTest {
    @Test
    public void entryIsReadByName() throws Exception {
        Robolectric.buildActivity(FileCacheTest.App.class).create();
        byte[] text = "1\t温泉\n".getBytes();
        // Index: ignored int, payload length, count, names, offsets, sizes, flags; then the payload,
        // where each entry is its length and its bytes (news.txt empty, talk.txt at offset 4).
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        DataStreams.writeInt(dat, 0);
        DataStreams.writeInt(dat, 4 + 4 + text.length);
        DataStreams.writeInt(dat, 2);
        for (String name : new String[] {"news.txt", "talk.txt"}) {
            DataStreams.writeInt(dat, name.length());
            DataStreams.writeRaw(dat, name.getBytes());
        }
        for (int v : new int[] {0, 4, 0, text.length}) DataStreams.writeInt(dat, v);
        DataStreams.writeRaw(dat, new byte[] {0, 0});
        DataStreams.writeInt(dat, 0);
        DataStreams.writeInt(dat, text.length);
        DataStreams.writeRaw(dat, text);

        DataArchive archive = new DataArchive(dat.toByteArray());
        assertArrayEquals(text, archive.getBytes("TALK.TXT"));
        assertNull(archive.getBytes("items.txt"));

        // The same index opened by path, as the class path's /tables.dat: an entry of the index
        // exists, as getBytes serves it, though no loose file stands under /tables/.
        java.nio.file.Files.write(new java.io.File(getClass().getResource("/").toURI()).toPath().resolve("tables.dat"), dat.toByteArray());
        archive = new DataArchive("/tables");
        assertArrayEquals(text, archive.getBytes("talk.txt"));
        assertTrue(archive.exists("talk.txt"));
        assertFalse(archive.exists("items.txt"));
    }
}
