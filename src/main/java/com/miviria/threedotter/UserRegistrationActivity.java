/*
 * Decides on start whether a user is already stored and, if not, runs a local registration page in
 * a WebView and stores what that page reports. onCreate binds the WebView, and onStart, which
 * Android calls after it, does one of two things. When the stored user_id is nonzero it forwards
 * to MainActivity. Otherwise it writes anonymous defaults, installs an alert-based bridge and
 * loads the page with a fresh random device id. The page talks back through alert messages shaped
 * like '/action?&=json', and each recognised action saves user fields with saveUser and moves on
 * to MainActivity.
 */
package com.miviria.threedotter;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初回起動時に表示されるActivity。
 */
public class UserRegistrationActivity extends AppCompatActivity {

    public static final String TAG = UserRegistrationActivity.class.getName();
    public SharedPreferences preferences = null;
    public WebView webView = null;

    @Override
    public void onStart() {
        super.onStart();

        preferences = this.getSharedPreferences("prefs", MODE_PRIVATE);
        // 保存されたユーザー情報が存在するかどうかの判断材料としてuser_idを使う(0:存在しない、それ以外:存在する)
        long userId = preferences.getLong("user_id", 0);
        // Any nonzero id counts as registered, including the -1 written after a failed
        // registration, so the page is shown only until some handler has saved a user.
        if (userId != 0) {
            this.openMainActivity();
            this.finish();
            return;
        }

        // 保存されたユーザー情報が存在しない場合はユーザー情報の登録を試みる
        SharedPreferences.Editor prefsEditor = preferences.edit();
        // Defaults are written before the page loads so prefs hold a complete anonymous user with
        // 5 tickets even if no callback arrives; user_id stays 0, so the next start tries
        // registration again.
        prefsEditor.putLong("user_id", 0);
        prefsEditor.putString("user_password", "");
        prefsEditor.putString("user_name", "anonymous");
        // 暫定のチケットを5枚プレゼントする
        prefsEditor.putLong("ticket_balance", 5);
        prefsEditor.apply();


        // ランダムな文字列を作成する(デバイスを判別するための情報)
        final String deviceId = UUID.randomUUID().toString();

        // JSからのコールバックを受け取るためにWebChromeClientを用意する
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                String action = "";
                String args = "";

                Matcher m;
                // The action is the first run of letters between a slash and a question mark; for
                // 'x/doWhenUserIsVerified?&={"userId":3}' this gives 'doWhenUserIsVerified', and a
                // message without that shape leaves action empty so no branch matches.
                Pattern actionPattern = Pattern.compile("\\/([a-zA-Z]+)\\?");
                m = actionPattern.matcher(message);
                if (m.find()) {
                    action = m.group(1);
                }

                // Everything after the literal '?&=' is the JSON argument, here '{"userId":3}';
                // without that marker args falls back to '{}'.
                Pattern argsPattern = Pattern.compile("\\?\\&\\=(.*)");
                m = argsPattern.matcher(message);
                if (m.find()) {
                    args = m.group(1);
                } else {
                    args = "{}";
                }
                Log.d(TAG, "action : " + action);

                if (action.equals("DoWhenSucceededToRegisterUser")) {
                    JSONObject params;
                    try {
                        params = new JSONObject(args);
                        // getLong and getString throw when a key is missing, which skips saveUser
                        // and leaves the defaults written earlier in onStart; on success the
                        // random deviceId is stored in the user_password slot.
                        long userId = params.getLong("userId");
                        String userNickname = params.getString("userNickname");
                        // 受け取った情報をSharedPreferencesに保存する
                        saveUser(UserRegistrationActivity.this, userId, deviceId, userNickname, 5);
                    } catch (JSONException e) {
                        // MainActivityはfinallyでひらく
                    } finally {
                        // Because finally confirms and returns, the page's alert is released and
                        // MainActivity opened whether parsing succeeded or not.
                        result.confirm();
                        // ユーザー情報を登録するアクションはOKだが引数のパースで例外が発生した場合でもMainActivityはひらく(要求は叶えられる)
                        openMainActivity();
                        return true;
                    }
                }

                if (action.equals("DoWhenFailedToRegisterUser")) {
                    // The -1 id saved next is nonzero, so the check at the top of onStart sends
                    // later starts straight to MainActivity; the password slot is left empty.
                    result.confirm();
                    // ユーザー登録に失敗した場合、匿名ユーザーとして内部的に登録し、MainActivityを開く
                    saveUser(UserRegistrationActivity.this, -1, "", "anonymous", 5);
                    openMainActivity();
                    return true;
                }

                // This name starts in lower case unlike the other two, and equals matching is
                // case-sensitive.
                if (action.equals("doWhenUserIsVerified")) {
                    JSONObject params;
                    try {
                        params = new JSONObject(args);
                    } catch (JSONException e) {
                        // 例外が起きた場合、空のオブジェクトにすため内部的に例外を処理する
                        params = new JSONObject();
                    }
                    try {
                        // optLong and optString give 0 and an empty string for missing keys, and a
                        // parse failure leaves an empty object, so a bare call stores user_id 0
                        // and the next start shows registration again; only ticketBalance defaults
                        // to 5.
                        long userId = params.optLong("userId");
                        String userPassword = params.optString("userPassword");
                        String userName = params.optString("userName");
                        long ticketBalance = params.optLong("ticketBalance", 5);

                        saveUser(UserRegistrationActivity.this, userId, userPassword, userName, ticketBalance);
                    } finally {
                        // Confirming and opening MainActivity in finally happens even if saveUser
                        // throws.
                        result.confirm();
                        openMainActivity();
                    }

                    return true;
                }

                // Returning false hands unrecognised alerts to the WebView's default handling.
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // WebViewを用意する
        WebSettings webSettings = webView.getSettings();
        //JavaScriptを動作させる
        webSettings.setJavaScriptEnabled(true);
        //異なるURL間のJavaScriptのインタラクションを許可する
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // DOMストレージのAPIを有効にする(localStorage)
        webSettings.setDomStorageEnabled(true);


        // The random UUID reaches the page as the device_id query parameter.
        webView.loadUrl("file:///android_asset/app.user-registration.html?device_id=" + deviceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);
        getSupportActionBar().hide();

        // onCreate runs before onStart, so webView is set by the time onStart configures it.
        webView = findViewById(R.id.web_view_user_registration);
    }


    /**
     * MainActivityを開く
     */
    public final void openMainActivity() {
        // finish removes this activity so back navigation from MainActivity does not return to
        // registration.
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    /**
     * ユーザー情報をSharedPreferencesに保存する
     */
    public static void saveUser(UserRegistrationActivity activity, long userId, String userPassword, String userName, long ticketBalance) {
        // All four keys go out in one apply, so readers see the new user as a whole; preferences
        // must already have been set in onStart.
        SharedPreferences.Editor prefsEditor = activity.preferences.edit();
        prefsEditor.putLong("user_id", userId);
        prefsEditor.putString("user_password", userPassword);
        prefsEditor.putString("user_name", userName);
        prefsEditor.putLong("ticket_balance", ticketBalance);
        prefsEditor.apply();
    }
}
