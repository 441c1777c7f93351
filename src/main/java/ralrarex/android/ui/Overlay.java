package ralrarex.android.ui;

/** Another name of TextBox. */
public class Overlay extends TextBox {
	public Overlay(byte font) {
		super(font);
	}
}
