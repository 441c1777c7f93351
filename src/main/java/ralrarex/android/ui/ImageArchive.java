package ralrarex.android.ui;

/** A Sprite named by the image (and table) entries of the archive given to load/setData. */
public class ImageArchive extends Sprite {
	public ImageArchive(String image, String table) {
		super(image, table);
	}
}
