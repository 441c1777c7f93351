package ralrarex.android.ui;

/** Another name of TextBox. */
public class TextPanel extends TextBox {
	public TextPanel(byte font) {
		super(font);
	}
}
