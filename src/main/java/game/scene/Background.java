package game.scene;

import app.battle.EffectLayer;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.ui.ColorUtil;

/** Another name for the touch-area spawner: delegates to EffectLayer.spawnEffect. */
public final class Background {
	public static void draw(ColorUtil g, int type, int x, int y, int width, int height, int key, GestureConfig config) {
		EffectLayer.spawnEffect(g, type, x, y, width, height, key, config);
	}
}
