package com.miviria.threedotter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JsResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WorkEditorActivityTest {

    private boolean confirmed = false;

    /**
     * putExtra with null still stores the key with a null value; the expected URLs show such
     * extras are left out like absent ones.
     */
    private static WorkEditorActivity start(String workId, String editMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkEditorActivity.class)
                .putExtra("work_id", workId)
                .putExtra("edit_mode", editMode);
        return Robolectric.buildActivity(WorkEditorActivity.class, intent).setup().get();
    }

    /** Plays the page's alert through the editor's WebChromeClient. */
    private void alert(WorkEditorActivity activity, String message) {
        JsResult result = new JsResult(r -> confirmed = r.getResult());
        assertTrue(shadowOf(activity.webView).getWebChromeClient()
                .onJsAlert(activity.webView, shadowOf(activity.webView).getLastLoadedUrl(), message, result));
        assertTrue(confirmed);
    }

    @Test
    public void pageUrlCarriesTheSavedUserAndTheWorkAndLeavesOutWhatIsAbsent() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("user_id", 3).putString("user_password", "p&w d").commit();
        WorkEditorActivity activity = start("w/1", "mode=edit");
        // Worked encoding: password "p&w d" becomes p%26w%20d and work id "w/1" becomes w%2F1,
        // while edit mode "mode=edit" is appended as it stands, forming its own parameter.
        assertEquals("file:///android_asset/app.html?u_id=3&u_password=p%26w%20d&w_id=w%2F1&mode=edit",
                shadowOf(activity.webView).getLastLoadedUrl());
        // With both extras null, only the two user parameters remain.
        assertEquals("file:///android_asset/app.html?u_id=3&u_password=p%26w%20d",
                shadowOf(start(null, null).webView).getLastLoadedUrl());

        String page = new String(activity.getAssets().open("app.html").readAllBytes(), StandardCharsets.UTF_8);
        // The exit dialog starts hidden; back in edit mode opens it through plainModal, so
        // plainmodal.js must ship with the page.
        assertTrue(page.contains("<div id=\"workEditorExitModal\" style=\"display: none\">"));
        assertTrue(page.contains("alert('app://callback/exitWorkEditor?&='"));
        assertTrue(page.contains("<script src=\"plainmodal.js\">"));
        // open throws if plainmodal.js is not among the assets, so this line alone checks that it
        // is bundled.
        activity.getAssets().open("plainmodal.js").close();
    }

    @Test
    public void uploadedAndExitActionsFinishTheEditorAndOtherAlertsGoToTheWebView() {
        // Each action gets a fresh activity because the previous one is already finishing.
        for (String action : new String[] {"doWhenWorkIsUploadedCompletely", "exitWorkEditor"}) {
            WorkEditorActivity activity = start("w1", null);
            alert(activity, "app://callback/" + action + "?&={}");
            assertTrue(action, activity.isFinishing());
        }
        // left unhandled, the WebView shows the alert and settles it, so the page's script goes on
        WorkEditorActivity activity = start("w1", null);
        // false means the activity did not take the alert, so the editor stays open.
        assertFalse(shadowOf(activity.webView).getWebChromeClient()
                .onJsAlert(activity.webView, "", "Saved", new JsResult(r -> { })));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openTermsOpensTheUrlInTheBrowser() {
        WorkEditorActivity activity = start("w1", null);
        alert(activity, "app://callback/openTerms?&={\"urlToOpen\":\"https://example.com/terms\"}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://example.com/terms"), next.getData());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadedImageIsSavedToPicturesAndRegisteredInMediaStore() throws Exception {
        WorkEditorActivity activity = start(null, null);
        ShadowWebView webView = shadowOf(activity.webView);
        // The apostrophe and slashes test quoting: the script must carry the URL in double quotes
        // with each slash escaped as \/, so the apostrophe cannot close a string.
        webView.getDownloadListener().onDownloadStart("blob:file:///it's", "agent", "", "image/png", 3);
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("xhr.open('GET', \"blob:file:\\/\\/\\/it's\", true);"));
        // The script fetches the blob and passes its base64 data URL to the interface registered
        // as Android, which the test then calls directly.
        assertTrue(js, js.contains("Android.downloadBlob(base64Str)"));

        // The bytes travel as a data URL; the saved file must hold exactly these four bytes, so
        // the prefix has to be stripped before decoding.
        byte[] image = {1, 2, 3, 4};
        ((WorkEditorActivity) webView.getJavascriptInterface("Android"))
                .downloadBlob("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP));

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // Only the shape of the name is checked: fourteen digits, then .png.
        assertTrue(saved[0].getName().matches("\\d{14}\\.png"));
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
        assertEquals("Saved to " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The MediaStore row points at the written file through its absolute path in the DATA
        // column.
        assertEquals(saved[0].getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void backFinishesInViewModeAndOtherwiseOpensTheExitDialog() {
        WorkEditorActivity viewer = start("w1", "view_mode");
        // In view_mode, back closes the editor at once.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());

        WorkEditorActivity editor = start("w1", null);
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // In any other mode nothing finishes; the page's exit modal is opened by script instead.
        assertEquals("$('#workEditorExitModal').plainModal('open')",
                shadowOf(editor.webView).getLastEvaluatedJavascript());
    }
}
