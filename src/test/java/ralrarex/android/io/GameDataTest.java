/*
 * Opens the shipped data through the framework's loaders and checks the shapes the screens rely
 * on. Record tables have their column and row counts, text files are non-empty, sounds are WAV
 * files, sprite sheets have their frames and parts, and images decode. Slot-1 files are read
 * through FileCache once setFileNames has been given NAMES. load.dat, system.dat and lineup.dat
 * come through ResourceLoader.
 */
package ralrarex.android.io;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.data.FileCache;
import ralrarex.android.data.ResourceLoader;
import ralrarex.android.screen.ScreenManager;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;

import static org.junit.Assert.*;

/** Every file of the game data opens through the framework's own loaders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDataTest {
    /** The slot-1 file names the start-up passes to FileCache.setFileNames. */
    static final String[] NAMES = { "data", "title", "data2", "anim", "sheet", "marquee", "icon", "frame", "city", "font", "data10", "layers", "tile" };

    /**
     * A bare application that runs no game and has no message queue; it is set up before any
     * loader runs.
     */
    public static class App extends IApplication {
        protected void runGame() {
        }

        public void requestStop() {
        }

        public ScreenManager getMessageQueue() {
            return null;
        }
    }

    @Test
    public void everyShippedFileOpens() {
        Robolectric.buildActivity(App.class).setup();
        // This must come before any read(1, n), because n indexes NAMES: read(1, 0) is data, 2 is
        // data2, 3 is anim and 8 is city.
        FileCache.setFileNames(NAMES);
        DataArchive data = new DataArchive(FileCache.read(1, 0));
        // Record tables, with the columns their parsers read: no blank line, none short.
        String[] tables = { "events", "charas", "chips", "items", "category", "invests", "customerZones", "efficacies", "guideBooks", "combinations", "softkey", "text" };
        // Each count lines up with the table of the same index; for example, every line of
        // charas.txt must split into at least 27 tab fields.
        int[] columns = { 5, 27, 42, 16, 5, 20, 3, 8, 12, 5, 2, 2 };
        for (int i = 0; i < tables.length; i++)
            for (String line : StringUtils.readLines(data, tables[i] + ".txt"))
                assertTrue(tables[i] + ": " + line, StringUtils.split(line, "\t", true).length >= columns[i]);
        // These two tables are held to exact row counts, 58 and 7.
        assertEquals(58, StringUtils.readLines(data, "charas.txt").length);
        assertEquals(7, StringUtils.readLines(data, "customerZones.txt").length);
        for (String n : new String[] { "manual", "talk", "news", "evtmsgs", "strtbl" })
            assertTrue(n, data.getBytes(n + ".txt").length > 0);
        // The guide result shows news entry 10; strtbl.txt: the map on lines 0-1, the tunables 7 and 40.
        assertTrue(StringUtils.splitTrimmed(new String(data.getBytes("news.txt")), "|").length > 10);
        String[] strtbl = StringUtils.split(new String(data.getBytes("strtbl.txt")), "\n", true);
        assertEquals(48, StringUtils.split(strtbl[1], "\t", true).length);
        assertTrue(Integer.parseInt(strtbl[7]) < 40 && Integer.parseInt(strtbl[40]) < 40);
        // Slot 1 entry 2 is data2, whose entries 0.wav to 15.wav must each begin with a RIFF
        // header.
        DataArchive sounds = new DataArchive(FileCache.read(1, 2));
        for (int i = 0; i < 16; i++)
            assertEquals("RIFF", new String(sounds.getBytes(i + ".wav"), 0, 4));
        // These indexes are title, sheet, marquee, icon, frame, font, layers and tile, and a
        // failure names the file through NAMES[n].
        for (int n : new int[] { 1, 4, 5, 6, 7, 9, 11, 12 }) {
            Sprite s = new Sprite();
            s.load(FileCache.read(1, n));
            assertTrue(NAMES[n], s.sprites.length > 0 && s.sprites[0].getFrameData(0).length > 0);
        }
        // Frames the screens draw: UI sheet animations {anim, frames}, trophies with three parts, the header sheet.
        Sprite ui = new Sprite(), header = new Sprite();
        // Index 4 is sheet and 7 is frame.
        ui.load(FileCache.read(1, 4));
        header.load(FileCache.read(1, 7));
        // Each pair is {sprite, least frame count}; for example, sprite 4 of the sheet needs at
        // least 35 frames.
        for (int[] a : new int[][] { { 4, 35 }, { 15, 14 }, { 40, 40 }, { 43, 5 }, { 76, 7 }, { 87, 8 }, { 99, 1 } })
            assertTrue("sheet " + a[0], ui.sprites[a[0]].frameCount() >= a[1]);
        // Frame 3 of sprite 77 has exactly three parts.
        assertEquals(3, ui.sprites[77].getFrameData(3).length);
        for (int[] a : new int[][] { { 25, 2 }, { 27, 2 }, { 29, 11 }, { 37, 5 } })
            assertTrue("frame " + a[0], header.sprites[a[0]].frameCount() >= a[1]);
        assertEquals(240, header.sprites[5].getPart(0, 0)[4]);
        for (int n : new int[] { 0, 1, 2, 3, 5 }) {
            // The anim file is opened with a pair of named .inf entries for n = 0, 1, 2, 3 and 5.
            Sprite s = new Sprite("img" + n + ".inf", "seb" + n + ".inf");
            s.load(FileCache.read(1, 3));
            assertTrue(s.animations.length > 6 && s.images[0].getWidth() > 0);
        }
        for (int n = 0; n < 4; n++) {
            Sprite s = new Sprite("img" + n + ".inf", null);
            // The city file is opened with img0 to img3.inf and no second name.
            s.load(FileCache.read(1, 8));
            assertTrue(s.entries.length > 0 && s.images[0].getWidth() > 0);
        }
        Sprite load = new Sprite();
        load.load(ResourceLoader.load("load.dat"));
        assertEquals(3, load.layers.length);
        DataArchive system = new DataArchive(ResourceLoader.load("system.dat"));
        // buttoneffect.png is read through Sprite.fromData and must be 128 pixels wide; the other
        // PNGs go through Image.decode.
        assertEquals(128, Sprite.fromData(system.getBytes("buttoneffect.png")).getWidth());
        for (String n : new String[] { "keypad01.png", "keypad02.png", "battery.png" })
            assertTrue(n, Image.decode(system.getBytes(n)).getWidth() > 0);
        DataArchive lineup = new DataArchive(ResourceLoader.load("lineup.dat"));
        for (String n : new String[] { "lineup_window.png", "lineup_parts.png", "0.png", "1.png" })
            assertTrue(n, Image.decode(lineup.getBytes(n)).getWidth() > 0);
        // lineup.txt, trimmed, must split into exactly two lines.
        assertEquals(2, StringUtils.splitTrimmed(new String(lineup.getBytes("lineup.txt")).trim(), "\n").length);
    }
}
