package ralrarex.android.ui;

/**
 * The name some callers give ColorUtil; they use it for its static rgb.
 */
public class Graphics extends ColorUtil {
	private Graphics() {
		super(null);
	}
}
