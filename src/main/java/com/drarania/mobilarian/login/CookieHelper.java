/*
 * Wraps the WebView cookie store: the constructor enables cookies, first creating the sync manager
 * the store needs before Lollipop, and setCookie writes one cookie for a URL, flushing it to
 * storage on Lollipop and later.
 */
package com.drarania.mobilarian.login;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {

    private CookieManager cookieManager = CookieManager.getInstance();

    public CookieHelper(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }

        cookieManager.setAcceptCookie(true);
    }

    public void clearCookies() {
        cookieManager.removeAllCookie();
    }

    public void setCookie(String baseUrl, String cookieString) {
        cookieManager.setCookie(baseUrl, cookieString);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }
}
