package ralrarex.android.ui;

/** An animation seen as hit boxes; Sprite is one. */
public interface SpriteFrames {
	/** The box around a frame: {dx, dy, width, height}. */
	short[] getFrame(int frame);
}
