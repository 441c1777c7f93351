package ralrarex.android.ui;

/** Another name of TextBox, for its static drawText. */
public class TextDraw extends TextBox {
}
