package game.menu;

import board.FormState;
import ralrarex.android.ui.Animation;

public final class MenuScreen extends GameForm {
    private Animation[] eventAnims;
    public FormState savedState;
    public int mode2;

    @Override
    public final boolean dispose() {
        if (eventAnims != null) {
            int i = eventAnims.length - 1;
            while (i >= 0) {
                if (eventAnims[i] != null) {
                    eventAnims[i].release();
                }
                eventAnims[i] = null;
                i--;
            }
            // Dropping the array makes a repeated dispose skip the release loop entirely.
            eventAnims = null;
        }
        // Put back the state saved before this form was opened
        if (savedState != null) {
            Game.data.values[8] = savedState.savedValue;
            // The saved value is written back before reopening, so the reopened form already sees
            // it restored.
            Game.open(Game.lookup(savedState.targetId), savedState.firstParam, savedState.secondParam, savedState.thirdParam);
        }
        return true;
    }

    @Override
    public final String toString() {
        return "SubForm:" + mode2;
    }
}
