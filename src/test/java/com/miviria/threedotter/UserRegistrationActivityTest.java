/*
 * Robolectric tests for the first-run registration flow, read against the shared "prefs" file the
 * activity writes. Each test starts the activity and may play a callback alert from the page
 * through its WebChromeClient. It then checks the stored user fields, that MainActivity is started
 * exactly once and that the registration activity finishes. A saved user_id skips the page;
 * otherwise anonymous defaults are stored and the page is loaded with a device id. Success,
 * failure and verification callbacks each store different fields, and an unknown callback is left
 * to the WebView.
 */
package com.miviria.threedotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JsResult;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationActivityTest {

    /**
     * Same file name and mode the activity uses, so the test sees what it wrote; Robolectric
     * resets app state between tests, so each test starts as a new device.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    /**
     * Becomes true only when the activity calls confirm on the alert's result.
     */
    private boolean confirmed = false;

    private static UserRegistrationActivity start() {
        return Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
    }

    /** Plays the page's alert through the activity's WebChromeClient; returns whether it was handled. */
    private boolean alert(UserRegistrationActivity activity, String message) {
        // The receiver runs when the handler settles the result with confirm or cancel, copying
        // that outcome into confirmed.
        JsResult result = new JsResult(r -> confirmed = r.getResult());
        return shadowOf(activity.webView).getWebChromeClient()
                .onJsAlert(activity.webView, shadowOf(activity.webView).getLastLoadedUrl(), message, result);
    }

    private void assertUser(long userId, String password, String name, long tickets) {
        // A default of -9 makes a missing key fail, since no test expects -9.
        assertEquals(userId, prefs.getLong("user_id", -9));
        assertEquals(password, prefs.getString("user_password", null));
        assertEquals(name, prefs.getString("user_name", null));
        assertEquals(tickets, prefs.getLong("ticket_balance", -9));
    }

    private static void assertOpensMainActivityOnce(UserRegistrationActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // A second poll returning null proves nothing else was started, so MainActivity opens only
        // once.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedUserGoesStraightToMainActivity() {
        prefs.edit().putLong("user_id", 7).commit();
        UserRegistrationActivity activity = start();
        assertOpensMainActivityOnce(activity);
        // With a saved user the registration page is never loaded.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void newDeviceGetsAnonymousDefaultsAndTheRegistrationPage() throws Exception {
        UserRegistrationActivity activity = start();
        assertUser(0, "", "anonymous", 5);
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // device_id must be 36 lowercase hex digits and dashes, the shape of a textual UUID.
        assertTrue(url, url.matches("file:///android_asset/app\\.user-registration\\.html\\?device_id=[0-9a-f-]{36}"));
        String page = new String(activity.getAssets().open("app.user-registration.html").readAllBytes(),
                StandardCharsets.UTF_8);
        // The bundled page reports failure through the same alert channel that alert() plays here.
        assertTrue(page.contains("alert('app://callback/DoWhenFailedToRegisterUser?&='"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void succeededRegistrationSavesTheUserWithTheDeviceIdAsPassword() {
        UserRegistrationActivity activity = start();
        // Read back from the loaded URL so the stored password can be compared with it.
        String deviceId = Uri.parse(shadowOf(activity.webView).getLastLoadedUrl()).getQueryParameter("device_id");
        assertTrue(alert(activity, "app://callback/DoWhenSucceededToRegisterUser?&={\"userId\":42,\"userNickname\":\"neko\"}"));
        assertTrue(confirmed);
        // The balance is still the 5 stored at start, since the success callback carries none.
        assertUser(42, deviceId, "neko", 5);
        assertOpensMainActivityOnce(activity);
    }

    @Test
    public void succeededRegistrationWithArgumentsThatAreNotJsonStillOpensMainActivity() {
        UserRegistrationActivity activity = start();
        assertTrue(alert(activity, "app://callback/DoWhenSucceededToRegisterUser?&=not json"));
        assertTrue(confirmed);
        // Arguments that do not parse change none of the stored defaults, yet the alert is still
        // confirmed and MainActivity still opens.
        assertUser(0, "", "anonymous", 5);
        assertOpensMainActivityOnce(activity);
    }

    @Test
    public void failedRegistrationSavesTheAnonymousUser() {
        UserRegistrationActivity activity = start();
        assertTrue(alert(activity, "app://callback/DoWhenFailedToRegisterUser?&={}"));
        assertTrue(confirmed);
        // Failure turns user_id 0 into -1 while the empty password and anonymous name stay.
        assertUser(-1, "", "anonymous", 5);
        assertOpensMainActivityOnce(activity);
    }

    @Test
    public void verifiedUserIsSavedWithFiveTicketsWhenNoBalanceIsGiven() {
        UserRegistrationActivity activity = start();
        assertTrue(alert(activity, "app://callback/doWhenUserIsVerified?&={\"userId\":9,\"userPassword\":\"pw\",\"userName\":\"bob\"}"));
        assertTrue(confirmed);
        assertUser(9, "pw", "bob", 5);
        assertOpensMainActivityOnce(activity);
    }

    @Test
    public void unknownActionIsLeftUnhandled() {
        UserRegistrationActivity activity = start();
        // Returning false leaves the alert to the WebView, and confirmed stays false because the
        // result is never settled.
        assertFalse(alert(activity, "app://callback/somethingElse?&={}"));
        assertFalse(confirmed);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
