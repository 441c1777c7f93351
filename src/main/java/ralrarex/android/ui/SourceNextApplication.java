/*
 * Abstract IApplication subclass whose activity-result callback steps through the stored pending
 * results vector, reading each element.
 */
package ralrarex.android.ui;

import android.content.Intent;

import java.util.Vector;

public abstract class SourceNextApplication extends IApplication {
    private Vector pendingResults = new Vector<>();

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        for (int i = 0; i < this.pendingResults.size(); i++) {
            this.pendingResults.elementAt(i);
        }
    }
}
