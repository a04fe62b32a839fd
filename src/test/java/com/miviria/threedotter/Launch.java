/*
 * Robolectric test that boots the app the way a launcher would. It asks the package manager for
 * the launch intent, loads the class that intent names and drives that activity through setup. It
 * then searches the window's view tree for a WebView and prints the URL last loaded into it. It
 * also prints the class of the first activity the launcher started, printing null for either when
 * there is none. Nothing is asserted; the output is only for reading.
 */
package com.miviria.threedotter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app's launcher activity as Android would, then prints the page that
 * its WebView loaded and the activity that it opened next, if any.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component name is only a string, so the class is loaded by reflection; asSubclass
        // throws ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        WebView webView = findWebView(activity.getWindow().getDecorView());
        System.out.println("page: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("next: " + (next == null ? null : next.getComponent().getClassName()));
    }

    /**
     * Depth-first, children in index order; the first WebView reached wins, and null comes back
     * for a tree without one.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
