package ralrarex.android.ui;

/**
 * Unchecked stand-in for InterruptedException: the game thread was interrupted while it waited.
 */
public class InterruptedSignal extends RuntimeException {
}
