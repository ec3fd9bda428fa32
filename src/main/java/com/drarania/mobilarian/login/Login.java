/*
 * Login screen that turns a username and password, or a given user and session pair, into stored
 * cookies and returns them to the calling activity. onReady sets up the preferences and base URL
 * that both login paths use. onCredentials sends an MD5 of the password through LoginTask; on
 * success the returned cookies are set in the WebView store, saved in preferences and put on the
 * result intent before the activity finishes. onSession does the same with the two given values
 * and no network call.
 */
package com.drarania.mobilarian.login;

import android.content.Intent;
import android.content.SharedPreferences;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.LoginActivity;
import com.drarania.mobilarian.tasks.LoginTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Login extends LoginActivity {

    private String baseUrl;
    private String username;
    private LoginTask loginTask;
    private SharedPreferences preferences;

    /**
     * Returns the digest as lowercase hex, high nibble first, two digits per byte: a byte 0x3A
     * gives "3a", so the 16-byte MD5 yields 32 characters. getBytes encodes with the platform
     * default charset.
     */
    private String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(value.getBytes());
            byte[] digested = digest.digest();

            int length = digested.length;
            StringBuilder builder = new StringBuilder(length << 1);
            for (int i = 0; i < length; i += 1) {
                builder.append(
                        Character.forDigit((digested[i] & 0xF0) >> 4, 16)
                );
                builder.append(
                        Character.forDigit(digested[i] & 0x0F, 16)
                );
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ex) {
            Logger.logError(ex.toString());
        }
        // Reached only when the MD5 algorithm is unavailable, after the error is logged.
        return null;
    }

    @Override
    public void onCredentials(String username, String password) {
        this.username = username;
        String digest = md5(password);

        Map<String, String> params = new HashMap<>();
        params.put("vb_login_username", username);
        params.put("vb_login_md5password", digest);
        params.put("vb_login_md5password_utf", digest);
        params.put("do", "login");
        params.put("securitytoken", "guest");
        params.put("cookieuser", "1");

        // Kept in a field so onDestroy can cancel it if the activity closes mid-request.
        loginTask = new LoginTask(baseUrl, params);
        loginTask.setListener(new LoginTask.LoginCallback() {
            @Override
            public void onLoggedIn(Map<String, String> cookies) {
                CookieHelper cookieHelper = new CookieHelper(Login.this);
                String cookieString = "";
                for (Map.Entry<String, String> entry : cookies.entrySet()) {
                    // Cookies whose names end in lastvisit or lastactivity are skipped; each other
                    // one is set in the store on its own and appended, so cookies a=1 and b=2 give
                    // "a=1;b=2;".
                    if (!entry.getKey().endsWith("lastvisit") 
                            && !entry.getKey().endsWith("lastactivity")) {
                        String cookie = entry.getKey() + "=" + entry.getValue() + ";";
                        cookieHelper.setCookie(baseUrl, cookie);
                        cookieString += cookie;
                    }
                }

                // Preferences keep the username and cookies after this activity ends, while the
                // intent extras hand the same values back to the activity that started it.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(ExtraKeys.USERNAME_KEY, Login.this.username);
                editor.putString(ExtraKeys.COOKIES_KEY, cookieString);
                editor.apply();

                Intent data = getIntent();
                data.putExtra(ExtraKeys.USERNAME_KEY, Login.this.username);
                data.putExtra(ExtraKeys.COOKIES_KEY, cookieString);
                setResult(RESULT_OK, data);

                finish();
            }

            @Override
            public void onError(String message) {
                // A null message falls back to a generic text, and loading is turned off so the
                // form can be used again.
                if (message != null) {
                    showError(message);
                } else {
                    showError("Unable to login");
                }
                setLoading(false);
            }
        });
        loginTask.execute();
    }

    @Override
    public void onSession(String user, String session) {
        // The two values are the session cookies; xf_user also names the user.
        username = user;
        // The stored string uses the same "name=value;" format as the credentials path, while each
        // cookie is set in the store separately.
        String cookieString = "xf_user=" + user + ";xf_session=" + session + ";";
        CookieHelper cookieHelper = new CookieHelper(this);
        cookieHelper.setCookie(baseUrl, "xf_user=" + user + ";");
        cookieHelper.setCookie(baseUrl, "xf_session=" + session + ";");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ExtraKeys.USERNAME_KEY, username);
        editor.putString(ExtraKeys.COOKIES_KEY, cookieString);
        editor.apply();

        Intent data = getIntent();
        data.putExtra(ExtraKeys.USERNAME_KEY, username);
        data.putExtra(ExtraKeys.COOKIES_KEY, cookieString);
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getUsernameLayoutId() {
        return R.layout.login_app;
    }

    @Override
    protected int getSessionLayoutId() {
        return R.layout.login_cookies;
    }

    @Override
    public void onReady() {
        preferences = getSharedPreferences(ExtraKeys.SETTINGS_KEY, MODE_PRIVATE);
        baseUrl = preferences.getString(ExtraKeys.BASE_KEY, null);
    }

    @Override
    public void onDestroy() {
        if (loginTask != null) {
            // Stops a login still in progress when the activity is destroyed.
            loginTask.cancel(true);
        }
        super.onDestroy();
    }
}
