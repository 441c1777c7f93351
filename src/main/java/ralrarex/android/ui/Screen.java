package ralrarex.android.ui;

/**
 * Something shown whose state Main watches to restore the music: 0 and 3 mean it no longer
 * needs the music held down.
 */
public interface Screen {
	int getState();
}
