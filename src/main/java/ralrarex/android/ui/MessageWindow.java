package ralrarex.android.ui;

/** Another name of TextBox: the typing message window (tick, isComplete, showAll). */
public class MessageWindow extends TextBox {
}
