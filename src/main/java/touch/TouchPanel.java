package touch;

import app.battle.EffectLayer;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.ui.ColorUtil;

// Another name the menu code uses for touch areas: every method delegates to EffectLayer.
public final class TouchPanel {
    public static GestureTarget addArea(ColorUtil g, int type, int x, int y, int width, int height, int key) {
        return EffectLayer.spawnEffect(g, type, x, y, width, height, key);
    }

    public static GestureTarget addButton(ColorUtil g, int x, int y, int width, int height) {
        return EffectLayer.spawnEffect(g, x, y, width, height);
    }

    public static GestureTarget addScreenTap() {
        return EffectLayer.spawnAtOrigin();
    }
}
