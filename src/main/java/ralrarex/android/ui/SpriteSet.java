package ralrarex.android.ui;

/** Another name of Sprite (a sheet read by load). */
public class SpriteSet extends Sprite {
}
