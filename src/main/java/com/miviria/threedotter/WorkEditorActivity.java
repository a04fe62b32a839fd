/*
 * Hosts the bundled editor page in a WebView and links it to Android in three ways. onCreate reads
 * the stored user id and password plus the work_id and edit_mode extras and puts them in the page
 * URL. It also installs a WebChromeClient that turns page alerts shaped like '/action?&=json' into
 * finishing the activity or opening a link. Downloads started by the page are fetched again by
 * injected JavaScript and handed back as a base64 data URL to downloadBlob, exposed to the page as
 * Android, which writes a PNG into the public Pictures folder and registers it with MediaStore.
 * Back presses either leave directly or ask the page to open its exit dialog.
 */
package com.miviria.threedotter;

import androidx.appcompat.app.AppCompatActivity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkEditorActivity extends AppCompatActivity {

    public static final String TAG = WorkEditorActivity.class.getName();

    public SharedPreferences preferences = null;
    public WebView webView = null;
    /**
     * Read from prefs in onCreate; 0 and an empty password are the defaults when no user was
     * stored.
     */
    public long userId = 0;
    public String userPassword = null;
    /**
     * Both are overwritten in onCreate by the intent extras, so they are null when the caller
     * passed no extra, which the URL building checks for.
     */
    public String workId = "";
    public String editMode = "";

    /**
     * JSからのコールバックを受け取るためのWebChromeClient
     */
    private class EditorWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            String action = "";
            String args = "";

            Matcher m;
            // The action is the first letters between '/' and '?', and args is everything after
            // '?&=', or '{}' when that marker is absent.
            Pattern actionPattern = Pattern.compile("\\/([a-zA-Z]+)\\?");
            m = actionPattern.matcher(message);
            if (m.find()) {
                action = m.group(1);
            }

            Pattern argsPattern = Pattern.compile("\\?\\&\\=(.*)");
            m = argsPattern.matcher(message);
            if (m.find()) {
                args = m.group(1);
            } else {
                args = "{}";
            }

            // Each handled action confirms the alert in finally so the page's alert call returns
            // even if the action throws.
            if (action.equals("doWhenWorkIsUploadedCompletely")) {
                try {
                    finish();
                } finally {
                    result.confirm();
                }

                return true;
            }

            if (action.equals("openTerms")) {
                try {
                    // parseArgs never throws on bad JSON, and optString yields an empty string
                    // when urlToOpen is missing.
                    JSONObject params = parseArgs(WorkEditorActivity.this, args);
                    openUrl(params.optString("urlToOpen"));
                } finally {
                    result.confirm();
                }
                return true;
            }

            if (action.equals("exitWorkEditor")) {
                try {
                    finish();
                } finally {
                    result.confirm();
                }
                return true;
            }

            // Other alerts fall through to the WebView's default handling.
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @JavascriptInterface
    public void downloadBlob(String base64) {

        // Strips a leading data URL header such as 'data:image/png;base64,' so only the payload is
        // decoded; the file is named .png whatever the mime type was.
        String base64Data = base64.replaceFirst("^data:.+;base64,", "");

        File file;
        FileOutputStream fout = null;

        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);

        // ファイル名を作成する
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The name is the current local time to the second in yyyyMMddHHmmss form.
        String dateTime = dateFormat.format(new Date());
        String fileName = dateTime + ".png";

        // 保存先のフォルダを指定する(DIRECTORY_PICTURES:イメージとして公開)
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        file = new File(dir, fileName);

        try {
            // Opened with append false, so an existing file of the same name is replaced.
            fout = new FileOutputStream(file, false);

            fout.write(data);
            fout.flush();
            fout.close();

            Toast.makeText(WorkEditorActivity.this, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

            // ファイル保存に成功した場合、ギャラリーに登録する
            String filePath = file.getAbsolutePath();
            String title = file.getName();
            // title is the file name up to its first dot, that is the 14-digit timestamp without
            // '.png'.
            title = title.substring(0, title.indexOf("."));

            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DATA, filePath);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.TITLE, title);
            // file.length is read after close, so SIZE reflects the bytes written.
            contentValues.put(MediaStore.Images.Media.SIZE, file.length());
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            // The insert registers the already written file by path so gallery apps can list it;
            // the returned Uri is not used.
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage() + "");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
        } finally {
            // close already ran on success, and this second close covers the path where write or
            // flush threw.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() + "");
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_editor);

        // ユーザー情報を取得する
        preferences = this.getSharedPreferences("prefs", MODE_PRIVATE);
        userId = preferences.getLong("user_id", 0);
        userPassword = preferences.getString("user_password", "");

        Intent intent = getIntent();
        workId = intent.getStringExtra("work_id");
        editMode = intent.getStringExtra("edit_mode");

        getSupportActionBar().hide();

        webView = findViewById(R.id.web_view_tdpa_editor);

        // Setting a WebViewClient keeps page navigation inside this WebView; its two overrides
        // only defer to the base class.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new EditorWebChromeClient());

        // ダウンロード時はXHRでBlobを取得し、Base64にしてdownloadBlobへ渡す
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal;
                // the script downloads it again as a blob, converts it with FileReader to a data
                // URL, and calls downloadBlob only on HTTP status 200.
                String js = "var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', " + JSONObject.quote(url) + ", true);" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "   if (this.status == 200) {" +
                        "       var reader = new FileReader();" +
                        "       reader.readAsDataURL(this.response);" +
                        "       reader.onloadend = function() {" +
                        "           base64Str = reader.result;" +
                        "           Android.downloadBlob(base64Str)" +
                        "       }" +
                        "   }" +
                        "};" +
                        "xhr.send();";
                // The null callback discards the script's result.
                webView.evaluateJavascript(js, null);
            }
        });

        // WebViewを設定する
        WebSettings webSettings = webView.getSettings();
        // JavaScriptを動作させる
        webSettings.setJavaScriptEnabled(true);
        // 異なるURL間のJavaScriptのインタラクションを許可する
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // DOMストレージのAPIを有効にする(localStorage)
        webSettings.setDomStorageEnabled(true);
        // android.xxxを使う場合
        webView.addJavascriptInterface(this, "Android");

        // WebViewを開く
        //   ユーザーID, ユーザーパスワード, ワークID, 編集モードをクエリに含める
        String url = "file:///android_asset/app.html?u_id=" + userId + "&u_password=" + Uri.encode(userPassword);

        // Example: userId 7, password 'a b', workId 'w1' and editMode 'view_mode' give
        // 'app.html?u_id=7&u_password=a%20b&w_id=w1&view_mode'.
        if (workId != null) {
            url = url + "&w_id=" + Uri.encode(workId);
        }

        if (editMode != null) {
            // '=' is left unencoded, so an editMode value like 'mode=edit' stays a key-value pair
            // in the query.
            url = url + "&" + Uri.encode(editMode, "=");
        }

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // In view_mode the default back handling runs; otherwise the page's exit modal is opened
        // through jQuery and closing is left to the page, which can end the activity with the
        // exitWorkEditor action.
        if ("view_mode".equals(editMode)) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            webView.evaluateJavascript("$('#workEditorExitModal').plainModal('open')", null);
        }
    }

    /**
     * 指定したWebページをブラウザで開く
     *
     * @param url 文字列のurl
     */
    public final void openUrl(String url) {
        // ACTION_VIEW with the parsed Uri lets the system pick a handler such as a browser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * JSONをJavaのJSONObjectオブジェクトに変換する
     *
     * @param json パースするjson文字列
     * @return JSONObject
     */
    public static JSONObject parseArgs(WorkEditorActivity activity, String json) {
        // Static entry used from the inner client; it delegates to parseJson on the given
        // activity.
        return activity.parseJson(json);
    }

    /**
     * JSONをJavaのJSONObjectオブジェクトに変換する(instance method)
     *
     * @param json パースするjson文字列
     * @return JSONObject
     */
    public final JSONObject parseJson(String json) {
        JSONObject jsonObject;

        try {
            // Malformed or empty input yields an empty object instead of an exception, so callers
            // can use the opt getters without a try.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }
}
