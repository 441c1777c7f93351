package ralrarex.android.ui;

/** Another name of Sprite; an array of it can hold Animations. */
public class ItemView extends Sprite {
	public ItemView() {
	}

	public ItemView(String image, String table) {
		super(image, table);
	}
}
