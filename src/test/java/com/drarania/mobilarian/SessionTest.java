/*
 * Tests logging in by password and by session id, the wrong and empty password messages, logging
 * out and an expired session, all against the forum server from ForumTestBase. Tapping ll_login
 * makes MainActivity start Login for a result; openLogin builds Login from that intent, and
 * returnResult hands Login's result code and intent back to MainActivity with receiveResult,
 * because the two activities are built separately and Robolectric does not pass the result between
 * them on its own. Each test then checks the state the app keeps: the SharedPreferences cookie and
 * user name entries, CookieManager, the drawer titles and the welcome text.
 */
package com.drarania.mobilarian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.RequestCodes;
import com.drarania.mobilarian.login.Login;
import com.drarania.mobilarian.thread.Thread;

import org.jsoup.Connection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionTest extends ForumTestBase {

    /**
     * Binds every drawer position through its own adapter and keeps the text of rows whose whole
     * item view is a TextView; rows of any other kind are left out.
     */
    private static List<String> drawerTitles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder.itemView instanceof TextView) titles.add(((TextView) holder.itemView).getText().toString());
        }
        return titles;
    }

    /** Opens Login from the activity's last startActivityForResult, the one the app made. */
    private Login openLogin(Activity from) {
        // Runs the click's pending main-thread work so that the start request is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the request queued, so that returnResult can later take the same request
        // with getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(Login.class.getName(), started.intent.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Gives "" while the warning view is hidden, so a stale text left in a hidden view never
     * counts as a message.
     */
    private static String warning(Login login) {
        TextView w = login.findViewById(R.id.et_warning);
        return w.getVisibility() == View.VISIBLE ? w.getText().toString() : "";
    }

    private void returnResult(MainActivity main, Login login) throws InterruptedException {
        // Login finishes only after its login request completes on another thread; waitFor keeps
        // the main looper running until then.
        waitFor(login::isFinishing);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private void loginByPassword(MainActivity main, String user, String password) throws InterruptedException {
        main.findViewById(R.id.ll_login).performClick();
        Login login = openLogin(main);
        type(login, R.id.et_username, user);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        returnResult(main, login);
    }

    private static String userName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString();
    }

    @Test
    public void loginByPasswordShowsUserAndMenus() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Before login the drawer has no account menus.
        assertFalse(drawerTitles(main).contains("Account"));
        loginByPassword(main, "alice", "alice123");
        assertEquals("Welcome alice", userName(main));
        assertEquals(View.GONE, main.findViewById(R.id.ll_login).getVisibility());
        assertTrue(drawerTitles(main).containsAll(List.of("Account", "Create")));
        String cookies = prefs().getString(ExtraKeys.COOKIES_KEY, "");
        assertEquals("alice", prefs().getString(ExtraKeys.USERNAME_KEY, null));
        // The stored cookie string keeps the session hash but not the forum's lastvisit cookie.
        assertTrue(cookies, cookies.contains("bb_sessionhash=") && !cookies.contains("lastvisit"));
        String stored = CookieManager.getInstance().getCookie(server.baseUrl());
        // The session is also placed in CookieManager for the forum address, again without the
        // lastactivity cookie.
        assertTrue(stored, stored.contains("bb_sessionhash") && !stored.contains("lastactivity"));
    }

    @Test
    public void loginBySessionStoresAndReturnsCookies() throws Exception {
        // sessionOf gives "bb_sessionhash=<hash>;"; the regex removes the name and the semicolon,
        // so "bb_sessionhash=abc;" becomes "abc", the raw value the session form expects.
        String session = sessionOf("carol", "carol789").replaceAll("bb_sessionhash=|;", "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ll_login).performClick();
        Login login = openLogin(main);
        ((TabLayout) login.findViewById(R.id.detail_tabs)).getTabAt(1).select();
        type(login, R.id.et_user, "carol");
        type(login, R.id.et_session, session);
        login.findViewById(R.id.btn_login).performClick();
        returnResult(main, login);
        assertEquals("Welcome carol", userName(main));
        assertTrue(drawerTitles(main).contains("Account"));
        String cookies = prefs().getString(ExtraKeys.COOKIES_KEY, null);
        // CookieManager holds the pasted session under the name xf_session, which is a different
        // name from the one the forum set.
        assertTrue(CookieManager.getInstance().getCookie(server.baseUrl()).contains("xf_session=" + session));
        // the stored cookies are a working forum session
        String page = new HttpConnector(cookies).execute(server.baseUrl() + "subscription.php?folderid=all", Connection.Method.GET).body();
        // A page that still links to the login form means the forum treated the request as a
        // guest.
        assertFalse(page.contains("login.php?do=login"));
    }

    @Test
    public void wrongPasswordShowsForumMessageAndCountsAttempts() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.et_username, "alice");
        type(login, R.id.et_password, "wrong");
        // Each click sends one request; the button is disabled while it runs, so waiting for it to
        // be enabled again waits for the answer, and the forum's count rises to 1 and then to 2 of
        // 5.
        for (int attempt = 1; attempt <= 2; attempt++) {
            login.findViewById(R.id.btn_login).performClick();
            waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
            assertTrue(warning(login), warning(login).startsWith("Unable to login. You have used " + attempt + " out of 5 login attempts."));
        }
        // A failed login leaves Login open and stores no cookies.
        assertFalse(login.isFinishing());
        assertNull(prefs().getString(ExtraKeys.COOKIES_KEY, null));
    }

    @Test
    public void emptyPasswordShowsFieldMessageWithoutRequest() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.et_username, "alice");
        login.findViewById(R.id.btn_login).performClick();
        // An empty password is rejected before any request is made: the button stays enabled and
        // the tint overlay stays hidden.
        assertEquals("Invalid password", warning(login));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.tint).getVisibility());
        // a request would have shown the forum's attempt count on the next wrong try
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        assertTrue(warning(login), warning(login).contains("used 1 out of 5"));
    }

    @Test
    public void logoutClearsSessionAndMenusAndSecondLoginShowsThemOnce() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        loginByPassword(main, "alice", "alice123");
        main.findViewById(R.id.ll_logout).performClick();
        // Logging out first asks for confirmation; the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs().getString(ExtraKeys.USERNAME_KEY, null));
        assertNull(prefs().getString(ExtraKeys.COOKIES_KEY, null));
        // After logout CookieManager holds no cookie for the forum address.
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_login).getVisibility());
        assertFalse(drawerTitles(main).contains("Account") || drawerTitles(main).contains("Create"));
        // the forum no longer sees alice: her members-only forum lists nothing
        main.onNavigate("Forum List");
        ListsTest.click(ListsTest.list(settled(main, "Forum List")), "Members Lounge");
        assertFalse(rows(ListsTest.list(settled(main, "Members Lounge"))).contains("Members only meetup"));
        openMembersThread(main);
        assertEquals("a guest is not told of an expiry", "Please log in to continue.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        loginByPassword(main, "bob", "bob456");
        assertEquals("Welcome bob", userName(main));
        // Each menu appears exactly once, so logging in again does not add a second copy.
        assertEquals(1, Collections.frequency(drawerTitles(main), "Account"));
        assertEquals(1, Collections.frequency(drawerTitles(main), "Create"));
    }

    @Test
    public void expiredSessionOnMembersThreadLeadsBackToLogin() throws Exception {
        // Seeded before the activity is created, so MainActivity starts as if alice were logged
        // in, with a session the forum does not know.
        prefs().edit().putString(ExtraKeys.USERNAME_KEY, "alice").putString(ExtraKeys.COOKIES_KEY, "bb_sessionhash=stale;").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Welcome alice", userName(main));
        openMembersThread(main);
        // Once the thread's result reaches MainActivity, the cookies and the account menus are
        // gone.
        assertNull(prefs().getString(ExtraKeys.COOKIES_KEY, null));
        assertFalse(drawerTitles(main).contains("Account"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired. Log in again?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button starts Login for a result; openLogin asserts that.
        openLogin(main);
    }

    /** Opens the members-only thread from main and hands the thread's result back to main. */
    private void openMembersThread(MainActivity main) throws Exception {
        // Starts the Thread screen for a result, with the request code SEARCH_TOPIC, on page 1 of
        // thread_18.
        IntentLauncher.openThread(main, "thread_18", "Members only meetup", 1, RequestCodes.SEARCH_TOPIC);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Thread thread = Robolectric.buildActivity(Thread.class, request).setup().get();
        // The thread screen finishes by itself when the forum refuses the thread.
        waitFor(thread::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
    }
}
