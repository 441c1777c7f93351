package ralrarex.android.keys;

import android.app.AlertDialog;

/**
 * Key handling of the game's dialogs: while one is shown, a volume key silences the sound
 * (ScreenLock.lock) instead of reaching the system.
 */
public final class KeyController {
	private static final KeyController instance = new KeyController();

	public static void attach(AlertDialog.Builder dialog) {
		dialog.setOnKeyListener(new VolumeKeyListener(instance));
	}
}
