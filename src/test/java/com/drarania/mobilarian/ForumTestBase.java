package com.drarania.mobilarian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drarania.mobilarian.base.ExtraKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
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
        server = ForumServer.start(0);
        context = RuntimeEnvironment.getApplication();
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
        Map<String, String> cookies = Jsoup.connect(server.baseUrl() + "login.php?do=login").method(Connection.Method.POST)
                .data("vb_login_username", user, "vb_login_password", password, "do", "login", "securitytoken", "guest").execute().cookies();
        return "bb_sessionhash=" + cookies.get("bb_sessionhash") + ";";
    }

    /** Runs the main looper until the condition holds: tasks finish on their own threads. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
