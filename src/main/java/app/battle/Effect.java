/*
 * Holds one timed visual effect: the scene it belongs to, its kind, position, start time and a
 * payload whose type depends on the kind. update() is called repeatedly; it moves the position by
 * velocity and acceleration over the real time since the last call, and reports when the fixed
 * lifetime has passed.
 */
package app.battle;

import ralrarex.android.gesture.GestureSceneBase;
import ralrarex.android.gesture.GestureTarget;

public final class Effect {
	public Effect(GestureSceneBase scene, int type, float startX, float startY,
			GestureTarget target, Object param) {
		this.target = scene;
		kind = type;
		x = startX;
		y = startY;
		this.startMillis = this.lastUpdateMillis = System.currentTimeMillis();
		payload = param;
		if (target != null)
			lifetimeMillis = target.getKey();
	}

	public final boolean update() {
		boolean ended;
		// Elapsed time is counted in 50 ms ticks, and the effect ends at 8 ticks: 399 ms gives
		// tick 7 and 400 ms gives tick 8.
		if ((int) (System.currentTimeMillis() - startMillis) / 50 >= 8) {
			ended = true;
		} else {
			double oldVx = velocityX;
			double oldVy = velocityY;
			double dt = (System.currentTimeMillis() - lastUpdateMillis) / 1000.0;
			x += velocityX * dt;
			y += velocityY * dt;
			velocityX += accelerationX * dt;
			velocityY += accelerationY * dt;
			// When acceleration carries the horizontal velocity across zero, it is set to zero, so
			// braking stops the motion instead of reversing it.
			if ((oldVx >= 0.0 && velocityX < 0.0)
					|| (velocityX >= 0.0 && oldVx < 0.0))
				velocityX = 0.0f;
			if ((oldVy >= 0.0 && velocityY < 0.0)
					|| (velocityY >= 0.0 && oldVy < 0.0))
				velocityX = 0.0f;
			lastUpdateMillis = System.currentTimeMillis();
			ended = false;
		}
		return ended;
	}

	public GestureSceneBase target;
	public int kind;
	public float x;
	public float y;
	public long startMillis;
	private long lastUpdateMillis;
	private long lifetimeMillis;
	public Object payload;
	public float velocityX;
	private float velocityY;
	private float accelerationX;
	private float accelerationY;

}
