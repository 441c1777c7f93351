package ralrarex.android.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The wrapping that the windows' texts go through, with the game's markup in them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBoxTest {
    /** The new-efficacy text: "<br>" ends a line, and a narrow box never ends a line inside a colour tag (the draw failed on it). */
    @Test
    public void lineBreaksAndColourTags() {
        String text = "发现了温泉新功效<br><co=3c64c8>美肌</co><br>!!";
        assertArrayEquals(new String[] { "发现了温泉新功效", "<co=3c64c8>美肌</co>", "!!" }, TextBox.wrap(new Font(), text, 182));
        for (String line : TextBox.wrap(new Font(), text, 30))
            assertFalse(line, line.replaceAll("<[^>]*>", "").contains("<"));
    }
}
