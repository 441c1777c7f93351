package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ralrarex.android.keys.KeyController;

/**
 * A system dialog. Types: 0 information, 1 warning, 2 error (one OK button), 3 yes/no. show()
 * is called from the game thread: it builds the dialog on the UI thread and waits for the answer,
 * the button pressed: 1 OK, 4 yes, 8 no; 0 when the app exits first.
 */
public final class MessageBox implements DialogInterface.OnClickListener {
	private int type;
	private String title;
	private String text = "";
	private int result;

	public MessageBox(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int show() {
		final IApplication app = IApplication.getInstance();
		result = 0;
		app.runOnUiThread(() -> {
			AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(text).setCancelable(false);
			if (type == 3) {
				b.setPositiveButton("是", this);
				b.setNegativeButton("否", this);
			} else {
				b.setPositiveButton("确定", this);
			}
			KeyController.attach(b);
			b.show();
		});
		synchronized (this) {
			while (result == 0 && !app.isExiting()) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					throw new InterruptedSignal();
				}
			}
		}
		return result;
	}

	@Override
	public synchronized void onClick(DialogInterface dialog, int which) {
		result = which == DialogInterface.BUTTON_NEGATIVE ? 8 : type == 3 ? 4 : 1;
		notifyAll();
	}
}
