package harness;

import android.content.Intent;
import com.braronia.dnasdw.Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the launcher activity as a device would, follows it into the
 * activity it starts and plays the script given as -Dscript=FILE there (see Device.play); frames
 * are written under target/frames. With -Dbehind=true the try starts behind the licence check
 * (see BehindCheck); by default it is a fresh install. With -Dfiles=DIR the app's files are
 * taken from DIR and kept there when the run ends, so that a next run is a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class StartHarness {
    @Test
    public void start() throws Exception {
        gameserver.SaveServer server = Boolean.getBoolean("server")
                ? gameserver.SaveServer.start(java.net.URI.create(ralrarex.util.ServerUrls.saveScoreUrl).getPort()) : null;
        java.io.File kept = System.getProperty("files") == null ? null : new java.io.File(System.getProperty("files"));
        java.io.File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        if (kept != null && kept.isDirectory())
            copy(kept, files);
        Main splash = Robolectric.buildActivity(Main.class).setup().get();
        Device.runSurface(splash, 30000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("started: " + (next == null ? "nothing" : next.getComponent().flattenToShortString()));
        if (next != null) {
            org.robolectric.android.controller.ActivityController<? extends android.app.Activity> game = Device.create(next);
            if (Boolean.getBoolean("behind"))
                BehindCheck.write();
            Device.tellWindows = true;
            Device.play(game, Device.script(System.getProperty("script")));
        }
        System.out.println("frames: " + Device.written + " in target/frames");
        if (kept != null)
            copy(files, kept);
        if (server != null) {
            byte[] save = server.upload("android_id", "save");
            System.out.println("save server holds: " + (save == null ? "no save" : "a save of " + save.length + " bytes"));
        }
    }

    /** The app's files, as the device keeps them from one start to the next. */
    private static void copy(java.io.File from, java.io.File to) throws java.io.IOException {
        to.mkdirs();
        for (java.io.File f : from.listFiles())
            if (f.isFile())
                java.nio.file.Files.copy(f.toPath(), new java.io.File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
