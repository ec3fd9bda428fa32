/*
 * Static helpers that build intents to open a thread screen, the in-app web view, an external
 * browser or the login screen. The thread and login screens are started with
 * startActivityForResult, using RequestCodes, so the calling activity's onActivityResult receives
 * their result. Most launch failures are only logged.
 */
package com.drarania.mobilarian.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.browser.Web;
import com.drarania.mobilarian.login.Login;

public class IntentLauncher {

    public static void openThread(Activity target, String threadId, String threadTitle, int totalPageCount, int origin) {

        // An empty title returns without launching anything. A null title throws here, because
        // this check sits outside the try.
        if (threadTitle.equals("")) return;

        try {
            // Strips the "thread_" prefix, so "thread_123" becomes the integer extra 123. A
            // non-numeric id makes parseInt throw, and the catch only logs it.
            threadId = threadId.replace("thread_", "");

            Intent i = new Intent(target, com.drarania.mobilarian.thread.Thread.class);
            i.putExtra(ExtraKeys.ID_KEY, Integer.parseInt(threadId));
            i.putExtra(ExtraKeys.TITLE_KEY, threadTitle);
            i.putExtra(ExtraKeys.TOTAL_PAGE_KEY, totalPageCount);
            i.putExtra(ExtraKeys.ORIGIN_KEY, origin);
            target.startActivityForResult(i, RequestCodes.VIEW_REQUEST);
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

    }

    public static void openWeb(Context context, String link) {
        try {
            Intent i = new Intent(context, Web.class);
            i.putExtra(ExtraKeys.URL_KEY, link);
            context.startActivity(i);
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    /**
     * ACTION_VIEW lets the system choose an app for the link. EXTRA_APPLICATION_ID tags the
     * request with this app's package name.
     */
    public static void openBrowser(Context context, String link) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Logger.logError(e.toString());
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    public static void openLogin(Activity currentActivity) {
        Intent i = new Intent(currentActivity, Login.class);
        currentActivity.startActivityForResult(i, RequestCodes.LOGIN_REQUEST);
    }
}
