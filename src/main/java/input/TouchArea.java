package input;

import app.battle.EffectLayer;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.ui.ColorUtil;

// Another name the menu code uses for touch areas: every method delegates to EffectLayer.spawnEffect.
public final class TouchArea {
    public static GestureTarget register(ColorUtil g, int type, int x, int y, int width, int height, int key) {
        return EffectLayer.spawnEffect(g, type, x, y, width, height, key);
    }

    public static GestureTarget register(ColorUtil g, int type, int x, int y, int width, int height, int key, GestureConfig config) {
        return EffectLayer.spawnEffect(g, type, x, y, width, height, key, config);
    }
}
