/*
 * Stand-in for AppCompat's ActionBar under the shrunk name that the activities use:
 * d() hides the bar.
 */
package a.b.k;

import android.app.ActionBar;

public class a {

    private final ActionBar actionBar;

    public a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void d() {
        actionBar.hide();
    }
}
