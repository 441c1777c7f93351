package ralrarex.android.gesture;

/**
 * The options of a screen that gesture scenes read and write; the top 16 bits of a key choose
 * the option. Every Screen is one, through GestureListener.
 */
public interface Displayable {
	int getOption(int key, int fallback);

	void setOption(int key, int value);
}
