/*
 * Runs the splash activity's surface, then samples one pixel per recorded frame (the screen's
 * horizontal centre, row 300) to find the frame where each image first appears and to count
 * blended frames. Finally it checks that the splash started the game's activity and is finishing.
 */
package com.braronia.dnasdw;

import android.content.Intent;
import android.graphics.Color;
import harness.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.class)
public class SplashTest {
    @Test
    public void showsEachImageWithItsFadeThenStartsTheGame() throws Exception {
        Main splash = Robolectric.buildActivity(Main.class).setup().get();
        Device.runSurface(splash, 30000);

        // The centre of main0 is a blue disc, of main1 a red square; a fade blends them with white.
        int first = -1, second = -1, fades = 0;
        // Only the first frame matching each exact colour is kept; any other non-white frame with
        // strong blue and some red counts as mid-fade.
        for (int i = 0; i < Device.frames.size(); i++) {
            int c = Device.frames.get(i).getPixel(Device.WIDTH / 2, 300);
            if (c == Color.rgb(20, 40, 140) && first < 0) first = i;
            else if (c == Color.rgb(150, 30, 30) && second < 0) second = i;
            else if (c != Color.WHITE && Color.blue(c) > 140 && Color.red(c) > 20) fades++;
        }
        assertTrue("main0 shown", first >= 0);
        // This also fails if main1 was never seen, since second stays -1.
        assertTrue("main1 shown after main0", second > first);
        assertTrue("a frame mid-fade", fades > 0);

        // After the images, the splash hands over to the game and closes itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("net.pelratra.android.onsen_jamod/.Main", next.getComponent().flattenToShortString());
        assertTrue(splash.isFinishing());
    }
}
