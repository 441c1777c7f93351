package ralrarex.android.ui;

/** Text widths; Font is one. */
public interface TextMetrics {
	float measure(String s);

	int stringWidth(String s);
}
