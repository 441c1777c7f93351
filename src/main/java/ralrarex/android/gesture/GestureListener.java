package ralrarex.android.gesture;

/**
 * The same type as Displayable under the name Screen implements.
 */
public interface GestureListener extends Displayable {
}
