/*
 * Stand-in for AppCompat's AppCompatActivity under the shrunk name that the activities use.
 * l() is the support action bar (a.b.k.a), f the back-press dispatcher, whose a() runs the
 * default Back. Both do their work with the framework's own action bar and Back.
 */
package a.b.k;

import android.app.Activity;

public class l extends Activity {

    public final BackDispatcher f = new BackDispatcher();

    public a l() {
        return new a(getActionBar());
    }

    public final class BackDispatcher {
        public void a() {
            l.super.onBackPressed();
        }
    }
}
