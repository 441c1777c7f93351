package ralrarex.android.data;

/**
 * Game data that cannot be used.
 */
public class DataException extends RuntimeException {
}
