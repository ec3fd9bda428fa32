/*
 * Shows one thread as pages in a ViewPager, each page a ThreadFragment that asks this activity for
 * its posts and reports back through ThreadCallbacks. A page request is answered from
 * ThreadDatabase first; pages fetched from the forum come back through onThreadLoaded, which
 * caches them, keeps the reply link and subscription state, and grows the page count. Replies go
 * out through ReplyTask to postUrl and may pass through a verification dialog. On success a
 * ThreadRedirectTask finds the new post, and the pager is rebuilt to show its page. A successful
 * subscribe sets a result that asks the opening screen to refresh.
 */
package com.drarania.mobilarian.thread;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.common.DialogUtils;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.database.ThreadDatabase;
import com.drarania.mobilarian.tasks.ReplyTask;
import com.drarania.mobilarian.tasks.SubscribeTask;
import com.drarania.mobilarian.tasks.ThreadRedirectTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The thread screen: one ThreadFragment a page in a pager. Pages are zero-based here, one-based in
 * forum links.
 */
public class Thread extends AppCompatActivity implements ThreadCallbacks, ReplyTask.ReplyCallback {

    private ViewPager viewPager;
    private ThreadPagerAdapter pagerAdapter;
    private ThreadDatabase database;
    private String baseUrl, cookies, replyUrl, postUrl;
    private boolean loggedIn;
    /**
     * origin is read from the intent and only handed back in the subscribe result, so the caller
     * can tell which list to reload; it is -1 when the extra is absent.
     */
    private int threadId, pageCount, origin;
    // 0 = unknown, 1 = not subscribed, 2 = subscribed, as the page tasks report it
    private int subscriptionState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        threadId = intent.getIntExtra(ExtraKeys.ID_KEY, 0);
        // A missing or non-positive page count still gives the pager one page.
        pageCount = Math.max(1, intent.getIntExtra(ExtraKeys.TOTAL_PAGE_KEY, 1));
        origin = intent.getIntExtra(ExtraKeys.ORIGIN_KEY, -1);
        setTitle(intent.getStringExtra(ExtraKeys.TITLE_KEY));

        // Logged in as MainActivity decides it: a stored username and cookies, else the guest token
        SharedPreferences prefs = getSharedPreferences(ExtraKeys.SETTINGS_KEY, MODE_PRIVATE);
        baseUrl = prefs.getString(ExtraKeys.BASE_KEY, null);
        cookies = prefs.getString(ExtraKeys.COOKIES_KEY, null);
        // Both a cookie string and a username must be stored; with either missing, the guest token
        // is sent as cookies instead, or "" when that is absent too.
        loggedIn = cookies != null && prefs.getString(ExtraKeys.USERNAME_KEY, null) != null;
        if (!loggedIn) cookies = prefs.getString(ExtraKeys.GUEST_KEY, "");

        database = new ThreadDatabase(this);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ThreadPagerAdapter(getSupportFragmentManager(), baseUrl, loggedIn, threadId, pageCount, cookies);
        viewPager.setAdapter(pagerAdapter);
    }

    private ThreadFragment getPage(int page) {
        // Null when the adapter holds no fragment for that page, which every caller here checks
        // for.
        return (ThreadFragment) pagerAdapter.getFragment(page);
    }

    /**
     * Links on forum pages are relative to the forum address.
     */
    private String absolute(String link) {
        try {
            // Any failure, such as a null or malformed baseUrl, returns the link unchanged rather
            // than throwing, so callers may get a relative link back.
            return new URL(new URL(baseUrl), link).toString();
        } catch (Exception e) {
            return link;
        }
    }

    @Override
    public void onPageRequested(final int targetPage) {
        // A stale or missing page comes back empty, and the fragment then loads it from the forum.
        database.loadThreadPosts(threadId, targetPage, new ThreadDatabase.ThreadLoadCallback() {
            @Override
            public void onPostsLoaded(List<Object> posts, int totalPage, int bookmark) {
                ThreadFragment fragment = getPage(targetPage);
                if (fragment != null) fragment.onPageLoaded(totalPage, posts);
            }
        });
    }

    @Override
    public void onThreadLoaded(int page, int pageCount, List<Object> items, String replyUrl, String securityToken, int subscriptionState) {
        // These fields are shared by all pages and take whatever the most recently loaded page
        // reported, so the reply link and the menu follow the last load.
        this.replyUrl = replyUrl;
        this.subscriptionState = subscriptionState;
        // The count only grows: a page reporting 4 pages when 3 are known adds a fourth pager
        // page, while a report of 2 changes nothing.
        if (pageCount > this.pageCount) {
            this.pageCount = pageCount;
            pagerAdapter.setPageCount(pageCount);
            pagerAdapter.notifyDataSetChanged();
        }
        // The security token is cached with the page; SubscribeTask reads it back through openDao.
        database.saveThreadPosts(String.valueOf(threadId), page, this.pageCount, items, null, securityToken, 0);
        // Rebuilds the menu so onCreateOptionsMenu reads the new subscriptionState.
        invalidateOptionsMenu();
    }

    @Override
    public void onLoginRequired() {
        // The forum asked for a login: MainActivity logs out and offers the login.
        Intent data = new Intent();
        data.putExtra(ExtraKeys.SESSION_EXPIRED_KEY, true);
        // setResult replaces any refresh result that an earlier subscribe set.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onThanksClick(int id) {
    }

    @Override
    public void onPageChanged(int pageNumber) {
        viewPager.setCurrentItem(pageNumber);
    }

    @Override
    public void onRefreshDone() {
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onAttachmentsClick(int imgPosition, ArrayList<String> urls) {
        // These urls are opened as given, not passed through absolute, and imgPosition must be a
        // valid index into them.
        IntentLauncher.openWeb(this, urls.get(imgPosition));
    }

    @Override
    public void onImageClick(String url, int start, int end) {
        IntentLauncher.openWeb(this, absolute(url));
    }

    /**
     * page goes to ReplyTask as the request id and the reply box's position as the position, so
     * the answer finds the box to clear.
     */
    @Override
    public void onReplySent(int page, int id, String body) {
        // "lock" is a marker value of replyUrl for a closed thread; nothing is sent then.
        if ("lock".equals(replyUrl)) {
            DialogUtils.showMessageDialog(this, "This thread is closed");
            return;
        }
        // Without a reply link from a loaded page, the fallback is the reply page for threadId.
        // The result is kept in postUrl because the verification resend in onVerificationRequired
        // posts to the same address.
        postUrl = absolute(replyUrl != null ? replyUrl : Urls.replyPage + threadId);
        ReplyTask task = new ReplyTask(postUrl, cookies, body);
        task.setCallback(this);
        task.execute(page, id);
    }

    @Override
    public void onVerificationRequired(final int id, final int position, final Map<String, String> formData, String question) {
        final EditText answer = new EditText(this);
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setView(answer)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is added to the form the forum sent back, and the same id and
                        // position are passed on so a later onPosted or onFailed still finds the
                        // right reply box; Cancel drops the reply without a message.
                        formData.put("humanverify[input]", answer.getText().toString());
                        ReplyTask task = new ReplyTask(postUrl, cookies, formData);
                        task.setCallback(Thread.this);
                        task.execute(id, position);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onPosted(int id, int position, String redirectUrl) {
        // id is the page the reply was sent from, which getPage uses as the pager index.
        ThreadFragment fragment = getPage(id);
        if (fragment != null) fragment.clearReplyText(position);

        // onRedirect and onPageLoaded both lead to the same showPost, so the posts and token this
        // task loads are not used here.
        ThreadRedirectTask task = new ThreadRedirectTask(absolute(redirectUrl), cookies);
        task.setListener(new ThreadRedirectTask.ThreadRedirectListener() {
            @Override
            public void onError() {
                Toast.makeText(Thread.this, "Unable to open the new post", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRedirect(int threadId, int pageNumber, String postId) {
                showPost(pageNumber, postId);
            }

            @Override
            public void onPageLoaded(int threadId, int pageNumber, String postId, List<Object> posts, String replyUrl, String securityToken, int subscriptionState) {
                showPost(pageNumber, postId);
            }
        });
        task.execute();
    }

    /**
     * Rebuilds the pager so the fragment of the one-based page loads from the forum and scrolls to
     * the post.
     */
    private void showPost(int pageNumber, String postId) {
        // Example: a reply that lands on page 5 of a thread known to have 4 pages makes pageCount
        // 5 before the adapter is built.
        pageCount = Math.max(pageCount, pageNumber);
        pagerAdapter = new ThreadPagerAdapter(getSupportFragmentManager(), baseUrl, loggedIn, threadId, pageCount, cookies, pageNumber, postId, true);
        viewPager.setAdapter(pagerAdapter);
        // Pager items are zero-based, so one-based page 5 is item 4; false switches without the
        // scroll animation.
        viewPager.setCurrentItem(pageNumber - 1, false);
    }

    @Override
    public void onFailed(int id, int position, String message) {
        DialogUtils.showMessageDialog(this, message != null ? message : "Unable to send the reply");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only state 1 adds the entry; at 0 (unknown) or 2 (subscribed) the menu stays empty.
        // Menu.FIRST is the id that onOptionsItemSelected checks for.
        if (subscriptionState == 1) menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Subscribe");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != Menu.FIRST) return super.onOptionsItemSelected(item);
        SubscribeTask task = new SubscribeTask(baseUrl, cookies, threadId);
        task.setListener(new SubscribeTask.SubscribeListener() {
            @Override
            public void onResult(boolean result) {
                // A failed subscribe leaves subscriptionState and the activity result unchanged;
                // only the toast differs.
                if (result) {
                    // Setting 2 and invalidating removes the Subscribe entry.
                    subscriptionState = 2;
                    invalidateOptionsMenu();
                    // The screen that opened the thread reloads its list when this one closes.
                    Intent data = new Intent();
                    data.putExtra(ExtraKeys.REFRESH_KEY, true);
                    data.putExtra(ExtraKeys.ORIGIN_KEY, origin);
                    setResult(RESULT_OK, data);
                }
                Toast.makeText(Thread.this, result ? "Subscribed" : "Unable to subscribe", Toast.LENGTH_SHORT).show();
            }
        });
        task.execute(SubscribeTask.ACTION_SUBSCRIBE, database.openDao());
        return true;
    }
}
