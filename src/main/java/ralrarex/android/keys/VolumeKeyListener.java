/*
 * Locks the screen through the ScreenLock singleton when a dialog sees a volume key released,
 * consuming only that event.
 */
package ralrarex.android.keys;

import android.content.DialogInterface;
import android.view.KeyEvent;

import ralrarex.android.ui.ScreenLock;

final class VolumeKeyListener implements DialogInterface.OnKeyListener {
  
  private KeyController owner;
  
  VolumeKeyListener(KeyController parent) {
    this.owner = parent;
  }
  
  @Override
  public final boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
    boolean grip = false;
    // Action 1 is key-up; codes 24 and 25 are volume up and down.
    if(1 == event.getAction()) {
      if(code == 25 || code == 24) {
        ScreenLock screen = ScreenLock.getInstance();
        screen.lock();
        grip = true;
      }
    }
    return grip;
  }
}
