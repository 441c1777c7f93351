package ralrarex.android.ui;

import android.graphics.Rect;
import android.graphics.RectF;

/** The scratch rectangles a surface draws images with; surfaces can share one. */
public class EffectPool {
	final Rect src = new Rect();
	final RectF dst = new RectF();
}
