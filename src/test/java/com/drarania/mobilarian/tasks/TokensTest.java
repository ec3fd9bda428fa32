/*
 * Tests how the age of a stored security token sets the state the cache DAO reports, and how the
 * search and subscribe tasks behave on each state. It also tests the login screen's field checks
 * and the failed-login quota message. Each helper writes one row into the tokens table with a
 * back-dated request time and hands back a DAO opened on that database. The tasks run against
 * server from ForumTestBase, using session cookies from sessionOf.
 */
package com.drarania.mobilarian.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarania.mobilarian.ForumTestBase;
import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.database.CacheDao;
import com.drarania.mobilarian.database.DatabaseHelper;
import com.drarania.mobilarian.database.RequestRecords;
import com.drarania.mobilarian.database.TopicDatabase;
import com.drarania.mobilarian.login.Login;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TokensTest extends ForumTestBase {

    private String token(String cookies) {
        // Fetches search.php with the session's cookies and reads the value of the securitytoken
        // input, so the tests have a token that the search and subscribe calls accept for this
        // session.
        return Jsoup.parse(new HttpConnector(cookies).execute(server.baseUrl() + "search.php", Connection.Method.GET).body())
                .select("input[name=securitytoken]").val();
    }

    /** Stores the token as requested minutes ago and reads it back the way the lists do. */
    private CacheDao stored(String token, long minutesAgo) {
        new DatabaseHelper(context).close();
        TopicDatabase db = new TopicDatabase(context);
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues v = new ContentValues();
        // The rid is built from the age, for example "t180" for three hours, so two calls with the
        // same age write the same rid.
        v.put("rid", "t" + minutesAgo);
        v.put("page", 1);
        v.put("value", token);
        // Back-dates the request: 3 * 60 minutes is 10,800,000 ms before now, formatted with
        // RequestRecords' own pattern so the DAO can read it back.
        v.put("date_requested", RequestRecords.dateFormat.format(new Date(System.currentTimeMillis() - minutesAgo * 60000)));
        w.insert("tokens", null, v);
        CacheDao dao = db.openDao();
        db.close();
        return dao;
    }

    private boolean search(String cookies, CacheDao dao) {
        // Runs the search for "holiday" on page 1 directly through runSearch, whose boolean is
        // what the test asserts.
        return new SearchTask(server.baseUrl(), server.baseUrl() + "search.php", 1, cookies, SearchTask.MODE_SEARCH).runSearch(dao, "holiday");
    }

    private boolean subscribe(String cookies, int thread, CacheDao dao) {
        // Subscribes using the DAO, then a second task checks the subscription without one; &&
        // skips the check when subscribing already failed.
        return new SubscribeTask(server.baseUrl(), cookies, thread).runTask(SubscribeTask.ACTION_SUBSCRIBE, dao)
                && new SubscribeTask(server.baseUrl(), cookies, thread).runTask(SubscribeTask.ACTION_CHECK);
    }

    @Test
    public void tokenAgesGiveStatesAndSearchUsesRefreshesOrScrapes() throws Exception {
        String cookies = sessionOf("alice", "alice123"), good = token(cookies);
        // The ages asserted here map to states like this: 5 minutes gives 1, 30 and 65 minutes
        // give 0, 3 hours gives 2, and 2880 minutes gives 3.
        assertEquals(1, stored("1-bad", 5).getState());
        // A bad token stored 0 minutes ago makes the search fail, while a good one passes, so a
        // token this fresh is sent without being checked.
        assertFalse("a fresh token is trusted as is", search(cookies, stored("1-bad", 0)));
        assertTrue(search(cookies, stored(good, 0)));
        CacheDao old = stored(good, 3 * 60);
        assertEquals(2, old.getState());
        assertTrue(search(cookies, old));
        // A bad token four hours old still fails, so at this age the stored token is not replaced.
        assertFalse(search(cookies, stored("1-bad", 4 * 60)));
        assertEquals(0, stored("1-bad", 30).getState());
        assertEquals("an hour and five minutes is not fresh", 0, stored("1-bad", 65).getState());
        assertEquals(3, stored("1-bad", 2 * 1440).getState());
        assertTrue("other states scrape the search form", search(cookies, stored("1-bad", 2 * 1440)));
        // With a null DAO the search still succeeds.
        assertTrue(search(cookies, null));
    }

    @Test
    public void subscribeScrapesRefreshesOrUsesToken() throws Exception {
        String cookies = sessionOf("carol", "carol789"), good = token(cookies);
        assertTrue(subscribe(cookies, 12, null));
        assertTrue(subscribe(cookies, 13, stored(good, 3 * 60)));
        assertTrue(subscribe(cookies, 14, stored(good, 0)));
        assertFalse(subscribe(cookies, 15, stored("1-bad", 0)));
        assertFalse(subscribe(cookies, 16, stored("1-bad", 3 * 60)));
    }

    @Test
    public void loginFieldChecksAndQuotaMessage() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView warning = login.findViewById(R.id.et_warning);
        // Each case gives the username, the password and the expected warning; an empty username
        // is reported before the password is looked at.
        String[][] cases = {{"", "", "Invalid username"}, {"alice", "", "Invalid password"}};
        for (String[] c : cases) {
            ((EditText) login.findViewById(R.id.et_username)).setText(c[0]);
            ((EditText) login.findViewById(R.id.et_password)).setText(c[1]);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(c[2], warning.getText().toString());
        }
        ((TabLayout) login.findViewById(R.id.detail_tabs)).getTabAt(1).select();
        String[][] session = {{"", "", "Invalid xf_user"}, {"u", "", "Invalid xf_session"}};
        for (String[] c : session) {
            ((EditText) login.findViewById(R.id.et_user)).setText(c[0]);
            ((EditText) login.findViewById(R.id.et_session)).setText(c[1]);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(c[2], warning.getText().toString());
        }
        // Failed field checks leave the button enabled, the tint hidden and the activity open.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.tint).getVisibility());
        assertFalse(login.isFinishing());
        // after the forum's quota of failures the quota message shows, without its password link
        Map<String, String> form = new HashMap<>();
        form.put("vb_login_username", "bob");
        form.put("vb_login_password", "wrong");
        form.put("do", "login");
        form.put("securitytoken", "guest");
        // Five failed logins are posted with no listener, so the next attempt meets the quota.
        for (int i = 0; i < 5; i++) new LoginTask(server.baseUrl(), form).login();
        LoginTask task = new LoginTask(server.baseUrl(), form);
        String[] message = new String[1];
        task.setListener(new LoginTask.LoginCallback() {
            public void onError(String m) { message[0] = m; }
            public void onLoggedIn(Map<String, String> cookies) { fail(); }
        });
        // deliverResult hands the result of login() to the listener set above, on the test thread.
        task.deliverResult(task.login());
        assertTrue(message[0], message[0].startsWith("You have used up your failed login quota"));
        assertFalse(message[0], message[0].contains("Forgotten") || message[0].contains("Click"));
    }
}
