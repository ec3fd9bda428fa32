/*
 * Checks how long the app's caches answer before it goes back to the test server. The tests write
 * straight into the SQLite file to mark cached rows and to backdate their request time, then
 * reload the screen. Forum pages and listings are tried at ages on either side of their limits,
 * and the forum index with the server stopped, so that only the cache can answer. A failed
 * next-page load is also tried with the server stopped. The last test runs the list, topic and
 * search tasks directly and checks the items they parse.
 */
package com.drarania.mobilarian;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.category.CategoryItem;
import com.drarania.mobilarian.database.RequestRecords;
import com.drarania.mobilarian.forum.ForumTopicsFragment;
import com.drarania.mobilarian.forum.SubCategory;
import com.drarania.mobilarian.forum.TopicItem;
import com.drarania.mobilarian.tasks.ForumListTask;
import com.drarania.mobilarian.tasks.SearchTask;
import com.drarania.mobilarian.tasks.ThreadListTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CachesTest extends ForumTestBase {

    private void sql(String statement, Object... args) {
        // Each call opens and closes its own connection to the app's database file, so the change
        // is written before the next load reads it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mobi.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, args);
        db.close();
    }

    /** Sets the stored request date of a cache key back by the minutes. */
    private void age(String table, String rid, long minutes) {
        // Example: 25 minutes sets the date 1,500,000 ms before now, formatted the way
        // RequestRecords stores it.
        sql("update " + table + " set date_requested = ? where rid = ?", RequestRecords.dateFormat.format(new Date(System.currentTimeMillis() - minutes * 60000)), rid);
    }

    private RecyclerView forum(MainActivity a, String tag) throws InterruptedException {
        // Each call shows a ForumTopicsFragment for forum 3 under the given tag and returns its
        // list once the fragment has settled.
        a.showFragment(tag, ForumTopicsFragment.newInstance(server.baseUrl(), null, 3, "Home"));
        return ListsTest.list(settled(a, tag));
    }

    @Test
    public void forumPageCacheAnswersForHalfAnHour() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        forum(a, "first");
        // Only the cached topics of forum 3 get the marker prefix, so a "cached" row proves the
        // list came from the database, while the first row, the Off Topic sub-forum, keeps its
        // title.
        sql("update topic set prefix = 'cached' where cid = '3' and type = 3");
        age("request_date", "3", 25);
        assertEquals(Arrays.asList("Off Topic", "cached", "cached", "cached", "cached", "cached"), rows(forum(a, "fresh")));
        // At 65 minutes the entry is no longer used, and the rows are the server's page 1 again.
        age("request_date", "3", 65);
        assertEquals(ListsTest.CHIT_CHAT_PAGE_1, rows(forum(a, "stale")));
    }

    @Test
    public void forumIndexCacheAnswersForADay() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.onNavigate("Forum List");
        List<String> index = rows(ListsTest.list(settled(a, "Forum List")));
        // With the server stopped, only the cache can fill the list.
        server.stop();
        age("request_date", "categories", 23 * 60);
        a.onNavigate("Forum List");
        assertEquals(index, rows(ListsTest.list(settled(a, "Forum List"))));
        // Past a day the cache is not used, the fetch fails, and the not-found view shows.
        age("request_date", "categories", 25 * 60);
        a.onNavigate("Forum List");
        assertEquals(View.VISIBLE, settled(a, "Forum List").findViewById(R.id.rl_notFound).getVisibility());
    }

    @Test
    public void listingCacheKeepsCursorForNextPage() throws Exception {
        settled(Robolectric.setupActivity(MainActivity.class), "Home");
        // The first activity's Home load stores the listing under this key, and the second
        // activity then reads it back.
        sql("update topic set prefix = 'cached' where cid = 'search_topic_2'");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = ListsTest.list(settled(a, "Home"));
        assertEquals(Collections.nCopies(4, "cached"), rows(list));
        // Scrolling asks for the next page; the server's page 2 arriving after the cached page 1
        // shows that the cursor was kept with the cache.
        list.scrollBy(0, 300);
        waitFor(() -> rows(list).contains("Page 2"));
        assertEquals(Arrays.asList("cached", "cached", "cached", "cached", "Page 2", "Anyone here from Cebu?", "What are you reading?"), rows(list));
        // At 31 minutes a fresh activity fetches Home from the server again.
        age("request_date", "search_topic_2", 31);
        assertFalse(rows(ListsTest.list(settled(Robolectric.setupActivity(MainActivity.class), "Home"))).contains("cached"));
    }

    @Test
    public void failedNextPageDropsMarkerAndRearms() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = forum(a, "Chit Chat");
        server.stop();
        list.scrollBy(0, 300);
        ForumTopicsFragment f = (ForumTopicsFragment) a.getSupportFragmentManager().findFragmentByTag("Chit Chat");
        // Right after the scroll, the scroller reports a load in progress; once the failure comes
        // back it stops loading, and the list is page 1 alone, with no marker row left.
        assertTrue(f.getEndlessScroller().isLoading());
        waitFor(() -> !f.getEndlessScroller().isLoading());
        assertEquals(ListsTest.CHIT_CHAT_PAGE_1, rows(list));
    }

    @Test
    public void tasksParseTheForumPages() throws Exception {
        List<Object> index = new ArrayList<>(), page1 = new ArrayList<>(), page2 = new ArrayList<>(), unanswered = new ArrayList<>();
        ForumListTask forums = new ForumListTask(server.baseUrl(), null);
        forums.setListener(new ForumListTask.ForumListCallback() {
            public void onForumsLoaded(List<Object> items) { index.addAll(items); }
            public void onError(String message) { fail(); }
        });
        forums.execute();
        // Each run pairs the page number passed to execute with the list that collects that page's
        // items.
        for (Object[] run : new Object[][]{{1, page1}, {2, page2}}) {
            ThreadListTask task = new ThreadListTask(server.baseUrl() + Urls.forumPage + 3, null);
            task.setListener(new ThreadListTask.TopicLoadCallback() {
                public void onItemsLoaded(List<Object> items) { ((List<Object>) run[1]).addAll(items); }
                public void onError(String message) { fail(); }
            });
            task.execute(run[0]);
        }
        SearchTask search = new SearchTask(server.baseUrl(), server.baseUrl() + Urls.searchProcess, 1, null, SearchTask.MODE_PAGE);
        search.setListener(new SearchTask.SearchListener() {
            public void onLoginRequired() { fail(); }
            public void onError(String message) { fail(); }
            public void onSearchResults(int mode, List<Object> results, String url, String token) { unanswered.addAll(results); }
        });
        search.execute();
        // The tasks answer asynchronously, so the checks run only after every list has items.
        waitFor(() -> !index.isEmpty() && !page1.isEmpty() && !page2.isEmpty() && !unanswered.isEmpty());

        assertTrue(index.get(0) instanceof CategoryItem && index.get(3) instanceof CategoryItem);
        assertEquals("Members Area", ((CategoryItem) index.get(3)).getTitle());
        SubCategory chitChat = (SubCategory) index.get(2);
        assertEquals(Arrays.asList("forum3", "Chit Chat", "Talk about anything"), Arrays.asList(chitChat.getId(), chitChat.getTitle(), chitChat.getSubtitle()));

        SubCategory offTopic = (SubCategory) page1.get(0);
        assertEquals(Arrays.asList("forum4", "Off Topic"), Arrays.asList(offTopic.getId(), offTopic.getTitle()));
        TopicItem photos = (TopicItem) page1.get(2);
        assertEquals(Arrays.asList("thread_12", "Post your holiday photos", "alice"), Arrays.asList(photos.getId(), photos.getTitle(), photos.getAuthor()));
        assertEquals(Arrays.asList(6, 57, 2), Arrays.asList(photos.getReplies(), photos.getViews(), photos.getTotalPages()));
        // The date must be two two-digit fields and a four-digit year joined by dashes, then a
        // 12-hour time with AM or PM.
        assertTrue(photos.getDate(), photos.getDate().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
        assertEquals(1, page2.size());
        assertEquals("Favourite music", ((TopicItem) page2.get(0)).getTitle());

        TopicItem maintenance = (TopicItem) unanswered.get(2);
        assertEquals(Arrays.asList("Site maintenance", "Announcements"), Arrays.asList(maintenance.getTitle(), maintenance.getCategory()));
    }
}
