/*
 * Keeps the one shared, lazily created list of active Effect objects. Callers add effects, use
 * removeFor to drop every effect bound to one scene, and call updateAll to advance all effects and
 * discard those whose update reports them ended.
 */
package app.battle;

import java.util.Vector;

import ralrarex.android.gesture.GestureSceneBase;

public final class EffectManager {
	public Vector effects = new Vector();
	private static EffectManager instance = null;

	private EffectManager() {
	}

	public static EffectManager getInstance() {
		final EffectManager result;
		if (instance != null) {
			result = instance;
		} else {
			result = new EffectManager();
			instance = result;
		}
		return result;
	}

	public final void add(Effect effect) {
		effects.add(effect);
	}

	public final void removeFor(GestureSceneBase target) {
		// Walking backwards keeps the indexes still to be visited valid when an element is
		// removed.
		for (int i = effects.size() - 1; i >= 0; i--) {
			if (((Effect) effects.elementAt(i)).target == target)
				effects.removeElementAt(i);
		}
	}

	public final void updateAll() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			if (((Effect) effects.elementAt(i)).update())
				effects.removeElementAt(i);
		}
	}
}
