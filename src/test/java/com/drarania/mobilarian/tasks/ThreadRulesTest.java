/*
 * Tests the cache classes and the network tasks directly, without any screen: ThreadDatabase
 * saving, loading and expiring a thread page, SubscriptionCache saving and deleting,
 * SubscriptionListTask listing pages and deleting, and ReplyTask posting a reply, including the
 * human-verification round trip. The tasks run on the test thread by calling their work method and
 * then their delivery method, so each listener is filled before the assertions read it. The shared
 * list got collects what the cache callbacks report.
 */
package com.drarania.mobilarian.tasks;

import static org.junit.Assert.*;

import com.drarania.mobilarian.ForumTestBase;
import com.drarania.mobilarian.database.CacheDao;
import com.drarania.mobilarian.database.DatabaseHelper;
import com.drarania.mobilarian.database.RequestRecords;
import com.drarania.mobilarian.database.SubscriptionCache;
import com.drarania.mobilarian.database.ThreadDatabase;
import com.drarania.mobilarian.forum.Forum;
import com.drarania.mobilarian.forum.TopicSummary;
import com.drarania.mobilarian.subscriptions.SubscriptionItem;
import com.drarania.mobilarian.thread.PostItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ThreadRulesTest extends ForumTestBase {

    /**
     * loadPage clears this list before each load, but loadSubscriptions only appends to it, so
     * got.get(0) in the subscription test is the flag from the first load.
     */
    private final List<Object> got = new ArrayList<>();

    private List<Object> loadPage(ThreadDatabase db, int tid, int page) {
        got.clear();
        // The callback appends the posts and then the page count, so a result of size 1 holds no
        // posts; the list is read right after the call returns, so the test relies on the callback
        // having run by then.
        db.loadThreadPosts(tid, page, (posts, totalPage, bookmark) -> { got.addAll(posts); got.add(totalPage); });
        return got;
    }

    private List<SubscriptionItem> loadSubscriptions(SubscriptionCache cache) {
        List<SubscriptionItem> out = new ArrayList<>();
        cache.loadSubscriptions(1, (items, more) -> { out.addAll(items); got.add(more); });
        return out;
    }

    private static CacheDao fresh(String token) {
        // Dated now in RequestRecords' own format, so the token counts as fresh.
        return new CacheDao(token, RequestRecords.dateFormat.format(new Date()), 1);
    }

    @Test
    public void threadDatabaseRoundTripAndFreshness() {
        new DatabaseHelper(context);
        ThreadDatabase db = new ThreadDatabase(context);
        // The thumbnail string ends with a comma, yet it comes back as exactly two names.
        PostItem post = new PostItem("post_103", "Today, 10:00 AM", "alice", "member.php?u=2", "image.php?u=2", "Senior Member",
                "Here are my <b>photos</b>", "", "", "a.png,b.png,", "<fieldset>files</fieldset>");
        TopicSummary deleted = new TopicSummary("post_106");
        deleted.setSummary("<a class=\"username\">bob</a>");
        deleted.setExtra("Reason: Spam");
        // Saves thread "12", page 0, with a total of 2 pages and the token "tok-1", mixing three
        // item types that must come back with their own types.
        db.saveThreadPosts("12", 0, 2, List.of(post, new Forum("post_thanks_box_103", "2 Users Say Thank You", "bob, carol"), deleted), null, "tok-1", 0);

        List<Object> page = loadPage(db, 12, 0);
        PostItem back = (PostItem) page.get(0);
        assertEquals(List.of("post_103", "Today, 10:00 AM", "alice", "member.php?u=2", "image.php?u=2", "Senior Member", "Here are my <b>photos</b>", "<fieldset>files</fieldset>"),
                List.of(back.getPostId(), back.getDate(), back.getAuthor(), back.getAuthorUrl(), back.getAvatarUrl(), back.getRank(), back.getContent(), back.getAttachedFiles()));
        assertEquals(List.of("a.png", "b.png"), back.getThumbnails());
        assertEquals("bob, carol", ((Forum) page.get(1)).getDescription());
        // a deleted post comes back as a deleted post, not as a thanks box
        TopicSummary deletedBack = (TopicSummary) page.get(2);
        assertEquals(List.of("<a class=\"username\">bob</a>", "Reason: Spam"), List.of(deletedBack.getSummary(), deletedBack.getExtra()));
        // After the three items comes the page count the save was given.
        assertEquals(2, page.get(3));
        assertEquals("tok-1", db.openDao().getToken());

        assertEquals("a page never saved answers empty", 1, loadPage(db, 12, 1).size());
        // A date 31 minutes back is old enough for the saved page to count as stale.
        String old = RequestRecords.dateFormat.format(new Date(System.currentTimeMillis() - 31 * 60000L));
        db.getWritableDatabase().execSQL("update request_date set date_requested = ?", new Object[]{old});
        assertEquals("a stale page answers empty", 1, loadPage(db, 12, 0).size());
    }

    @Test
    public void subscriptionCacheRoundTripAndDeletion() {
        new DatabaseHelper(context);
        SubscriptionCache cache = new SubscriptionCache(context);
        SubscriptionItem photos = new SubscriptionItem("thread_12", "<b>Post your holiday photos</b>", "Post your holiday photos", "alice", "member.php?u=2",
                "10-01-2024", "bob", "member.php?u=3", "Today, 09:00 AM", "deletebox[12]", 2);
        SubscriptionItem plans = new SubscriptionItem("thread_16", "<b>Weekend plans</b>", "Weekend plans", "carol", "member.php?u=4",
                "10-02-2024", "alice", "member.php?u=2", "Today, 08:00 AM", "deletebox[16]", 1);
        cache.saveSubscriptions(1, "1", List.of(photos, plans), "tok-2");

        List<SubscriptionItem> back = loadSubscriptions(cache);
        assertEquals(2, back.size());
        SubscriptionItem first = back.get(0);
        assertEquals(List.of("thread_12", "<b>Post your holiday photos</b>", "Post your holiday photos", "alice", "bob", "Today, 09:00 AM", "deletebox[12]"),
                List.of(first.getId(), first.getPrefix(), first.getTitle(), first.getAuthor(), first.getLastPostBy(), first.getLastPostDate(), first.getDeleteBox()));
        assertEquals(2, first.getTotalPages());
        // The first load's callback reported that there are more pages.
        assertEquals(true, got.get(0));
        assertEquals("tok-2", cache.loadToken().getToken());

        // Removes cached entries by their delete-box key, leaving only thread_16.
        cache.deleteSubscriptions("deletebox[12]");
        back = loadSubscriptions(cache);
        assertEquals(1, back.size());
        assertEquals("thread_16", back.get(0).getId());
    }

    /** Records what SubscriptionListTask reports. */
    private static class ListResult implements SubscriptionListTask.ThreadListListener {
        List<SubscriptionItem> threads;
        Boolean more;
        String token, deleted, failed;
        public void onThreadsLoaded(List<SubscriptionItem> t, boolean hasMore, String tok) { threads = t; more = hasMore; token = tok; }
        public void onDeleted(String id) { deleted = id; }
        public void onError(String message) { failed = "error"; }
        public void onDeleteFailed(String id) { failed = id; }
    }

    private static ListResult run(SubscriptionListTask task, Object param) {
        ListResult r = new ListResult();
        task.setListener(r);
        // Runs the task's work and delivery on the test thread, so the listener is filled when
        // this returns.
        task.deliverResult(task.runTask(param));
        return r;
    }

    @Test
    public void subscriptionListPagingAndDeleteByRedirect() throws Exception {
        String cookies = sessionOf("alice", "alice123"), base = server.baseUrl();
        ListResult first = run(new SubscriptionListTask(base, cookies), 1);
        // Alice's first page lists 4 threads and reports more; page two starts with thread_11 and
        // is the last page.
        assertEquals(4, first.threads.size());
        assertTrue(first.more);
        ListResult last = run(new SubscriptionListTask(base, cookies), 2);
        assertEquals(List.of("thread_11"), List.of(last.threads.get(0).getId()));
        assertFalse("the last page has no more", last.more);

        // A fresh cache entry carrying the token from the first listing makes the delete succeed;
        // the bad token ends in onDeleteFailed; with no cached entry the task gets a token itself.
        // The two deletes that succeed leave 3 threads on a single page.
        assertEquals("deletebox[12]", run(new SubscriptionListTask(base, cookies, "deletebox[12]"), fresh(first.token)).deleted);
        assertEquals("a refused token is no redirect", "deletebox[16]", run(new SubscriptionListTask(base, cookies, "deletebox[16]"), fresh("1-bad")).failed);
        assertEquals("without a cached token one is fetched", "deletebox[13]", run(new SubscriptionListTask(base, cookies, "deletebox[13]"), null).deleted);
        ListResult now = run(new SubscriptionListTask(base, cookies), 1);
        assertEquals(3, now.threads.size());
        assertFalse(now.more);
    }

    /** Records what ReplyTask reports. */
    private static class ReplyResult implements ReplyTask.ReplyCallback {
        String posted, question, failed;
        Map<String, String> form;
        public void onPosted(int id, int position, String redirectUrl) { posted = redirectUrl; }
        public void onVerificationRequired(int id, int position, Map<String, String> formData, String q) { form = formData; question = q; }
        public void onFailed(int id, int position, String message) { failed = message; }
    }

    private static ReplyResult send(ReplyTask task) {
        ReplyResult r = new ReplyResult();
        task.setCallback(r);
        // Request id 1 and list position 7; ReplyResult records only the redirect, the question
        // and form, or the message.
        task.notifyResult(task.executeRequest(1, 7));
        return r;
    }

    @Test
    public void replySuccessVerificationAndError() throws Exception {
        String url = server.baseUrl() + "newreply.php?do=postreply&t=12", alice = sessionOf("alice", "alice123"), bob = sessionOf("bob", "bob456");
        assertTrue(send(new ReplyTask(url, alice, "Lovely beach.")).posted.contains("p=124"));
        // A blank message comes back with the forum's own error text.
        assertEquals("The message you have entered is too short.", send(new ReplyTask(url, alice, " ")).failed);

        // For bob the forum asks a verification question instead of posting; the returned form
        // carries the request's fields, and the answer goes into humanverify[input] before the
        // form is sent again.
        ReplyResult ask = send(new ReplyTask(url, bob, "Which island?"));
        assertNull(ask.posted);
        assertEquals("What is the capital of the Philippines?", ask.question);
        ask.form.put("humanverify[input]", "Cebu");
        ReplyResult again = send(new ReplyTask(url, bob, ask.form));
        // The answer "Cebu" gets a new question and form, so the next try must use the form from
        // this answer, not the first one.
        assertNotNull("a wrong answer asks again", again.question);
        again.form.put("humanverify[input]", "Manila");
        assertTrue(send(new ReplyTask(url, bob, again.form)).posted.contains("p=125"));
    }
}
