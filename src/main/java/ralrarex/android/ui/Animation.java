package ralrarex.android.ui;

/** A Sprite named by the image and table entries of the archive given to load. */
public class Animation extends ItemView {
	public Animation(String image, String table) {
		super(image, table);
	}
}
