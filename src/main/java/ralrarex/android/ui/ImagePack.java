package ralrarex.android.ui;

/** Another name of ImageArchive. */
public class ImagePack extends ImageArchive {
	public ImagePack(String image, String table) {
		super(image, table);
	}
}
