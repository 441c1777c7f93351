package ralrarex.android.ui;

/** Another name of Sprite (a sheet read by load). */
public class Panel extends Sprite {
}
