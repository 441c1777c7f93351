package harness;

import game.GameState;
import ralrarex.android.data.FileCache;

/**
 * Puts a try behind the boot's licence check: writes, through the game's own save code, the files
 * a first launch makes and a system record in which no check is due (the count of boots until the
 * next check, ints[5], as a granted check leaves it), on a fresh install only. Call it after
 * Device.create, before play.
 */
public final class BehindCheck {
    public static void write() {
        GameState gameState = GameState.getInstance();
        // A restart keeps the files as the app left them.
        if (gameState.isReady())
            return;
        FileCache cache = FileCache.forSlot(0);
        for (int size : new int[] { 2048, 100352, 100352, 100352, 100352 })
            cache.allocate(size);
        gameState.initialize();
        gameState.graphicsCache.ints[5] = 30;
        gameState.saveGame();
    }
}
