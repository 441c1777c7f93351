package game2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import ralrarex.android.keys.KeyController;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InterruptedSignal;

/**
 * A name entry: a system dialog with one line of text. runModal is called from the game thread:
 * it builds the dialog on the UI thread and waits until it is closed.
 */
public final class NameInputDialog implements DialogInterface.OnClickListener {
	private String title;
	private String text;
	private EditText field;
	private boolean closed;
	private String result;

	public NameInputDialog() {
	}

	public NameInputDialog(String title, String text) {
		this.title = title;
		this.text = text;
	}

	/**
	 * Returns the text entered, or null when the entry was cancelled (or the app exits first).
	 * Keys pressed while the dialog was up do not reach the screen.
	 */
	public String runModal(Display keys) {
		final IApplication app = IApplication.getInstance();
		closed = false;
		result = null;
		app.runOnUiThread(() -> {
			field = new EditText(app);
			field.setInputType(InputType.TYPE_CLASS_TEXT);
			field.setSingleLine(true);
			field.setText(text);
			field.selectAll();
			AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setView(field).setCancelable(false);
			b.setPositiveButton("确定", this);
			b.setNegativeButton("取消", this);
			KeyController.attach(b);
			b.show();
		});
		synchronized (this) {
			while (!closed && !app.isExiting()) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					throw new InterruptedSignal();
				}
			}
		}
		keys.clear();
		return result;
	}

	@Override
	public synchronized void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			result = field.getText().toString();
		closed = true;
		notifyAll();
	}
}
