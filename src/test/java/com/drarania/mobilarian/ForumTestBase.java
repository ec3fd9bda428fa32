package com.drarania.mobilarian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarania.mobilarian.base.ExtraKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import forumserver.ForumServer;

/** Starts the forum stand-in on a free port and points the app's forum address at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {

    protected ForumServer server;
    protected Context context;

    @Before
    public void startForum() throws Exception {
        // Port 0 takes any free port, so baseUrl() is the only source of the forum's address.
        server = ForumServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is stored before any activity reads it.
        prefs().edit().putString(ExtraKeys.BASE_KEY, server.baseUrl()).commit();
    }

    @After
    public void stopForum() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences(ExtraKeys.SETTINGS_KEY, Context.MODE_PRIVATE);
    }

    /** Logs the user in at the forum and gives its cookies as the app stores them: "name=value;" pairs. */
    protected String sessionOf(String user, String password) throws Exception {
        // Posts the forum's login form the way the app's login screen does.
        Map<String, String> cookies = Jsoup.connect(server.baseUrl() + "login.php?do=login").method(Connection.Method.POST)
                .data("vb_login_username", user, "vb_login_password", password, "do", "login", "securitytoken", "guest").execute().cookies();
        // Only the session hash is kept, in the stored "name=value;" form.
        return "bb_sessionhash=" + cookies.get("bb_sessionhash") + ";";
    }

    /** Runs the main looper until the condition holds: tasks finish on their own threads. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 8 seconds. Each turn idles the main looper so posted callbacks run,
        // then sleeps 10 ms to let worker threads move on.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails the test rather than hanging when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The tv_title text of every row of a list, each bound by the list's own adapter ("" for rows without one). */
    protected static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // A fresh holder is bound for every position, so rows that are off screen or not yet
            // laid out are read too.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView t = h.itemView.findViewById(R.id.tv_title);
            out.add(t == null ? "" : t.getText().toString());
        }
        return out;
    }

    /** Waits until the fragment under the tag shows its list or its not-found state; returns its view. */
    protected View settled(FragmentActivity a, String tag) throws InterruptedException {
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            View v = f == null ? null : f.getView();
            // statusDisplay GONE means loading is done, and rl_notFound VISIBLE means an empty
            // result. A missing fragment or view keeps the wait going.
            return v != null && (v.findViewById(R.id.statusDisplay).getVisibility() == View.GONE || v.findViewById(R.id.rl_notFound).getVisibility() == View.VISIBLE);
        });
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
