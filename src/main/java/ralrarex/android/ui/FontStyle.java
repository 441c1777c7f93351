package ralrarex.android.ui;

/** Another name of TextStyle (FontStyle.parse). */
public class FontStyle extends TextStyle {
}
