package data;

import game.GameState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** A travel guide's rewards (job 12), as its monthly result takes them. */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {
    @Test
    public void rewardsOfOneKeyAddUpTheSameEachTime() {
        GameState.getInstance().guestTypes = new ItemData[0];
        // Rank 1 group: money 1000 (always given first) and money 500 every time.
        Scoreboard guide = new Scoreboard(0, "t\t5\t10\t100\t30\t2\t0\t-1,1000,0&-1,500,1@@@@@\t\t\t\t0");
        guide.reset();
        assertEquals(1500, guide.computeSlots()[0][1]);
        assertEquals(1500, guide.computeSlots()[0][1]);
    }
}
