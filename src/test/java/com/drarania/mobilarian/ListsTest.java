/*
 * Drives MainActivity under Robolectric against the forum server that ForumTestBase starts, and
 * checks which titles each list screen shows: the home list, the forum index and a pushed
 * sub-forum, a second page loaded by scrolling, a swipe refresh, Today's Post, Unanswered Threads
 * and search. Each test opens a screen, waits with settled() on the fragment tag (the screen's
 * title) and compares rows() with titles the server is expected to serve. The helpers click and
 * list are static so that SessionTest can reuse them.
 */
package com.drarania.mobilarian;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.drarania.mobilarian.forum.ForumTopicsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListsTest extends ForumTestBase {

    static final List<String> CHIT_CHAT_PAGE_1 = Arrays.asList("Off Topic", "Sticky: Welcome to Chit Chat", "Post your holiday photos",
            "Weekend plans", "Anyone here from Cebu?", "What are you reading?");

    /** Clicks the shown row of the list whose text (or tv_title) is the title. */
    static void click(RecyclerView list, String title) {
        // Until it is measured and laid out the list has no size and no child views, so the loop
        // below would find no rows; only rows that fit in the 480 by 2000 pixel area get a child
        // view and can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Drawer rows are themselves TextViews, while fragment list rows hold a tv_title view;
            // rows with neither are skipped.
            TextView t = row instanceof TextView ? (TextView) row : row.findViewById(R.id.tv_title);
            if (t != null && t.getText().toString().equals(title)) {
                row.performClick();
                return;
            }
        }
        // Reached only when no laid-out row carries the title.
        fail("no row " + title);
    }

    static RecyclerView list(View fragmentView) {
        return fragmentView.findViewById(R.id.r_view);
    }

    /** Opens forum 3 (Chit Chat) the way a sub-forum tap does and waits for its first page. */
    RecyclerView chitChat(MainActivity a) throws InterruptedException {
        // The tag given to showFragment is the one settled() looks the fragment up by.
        a.showFragment("Chit Chat", ForumTopicsFragment.newInstance(server.baseUrl(), null, 3, a.getToolbarTitle()));
        return list(settled(a, "Chit Chat"));
    }

    @Test
    public void homeListsNewPosts() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        List<String> rows = rows(list(settled(a, "Home")));
        assertEquals("Home", a.getToolbarTitle());
        // Other topics may appear on the home list too, so only these three are required;
        // "Favourite music" is on page two of Chit Chat (see the scrolling test) and must not
        // show.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Post your holiday photos", "Weekend plans", "New app released")));
        assertFalse(rows.contains("Favourite music"));
    }

    @Test
    public void forumListFromDrawerOpensSubForumTopics() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        click((RecyclerView) a.findViewById(R.id.list), "Forum List");
        RecyclerView index = list(settled(a, "Forum List"));
        assertEquals(Arrays.asList("General", "Announcements", "Chit Chat", "Members Area", "Members Lounge"), rows(index));
        click(index, "Chit Chat");
        View pushed = settled(a, "Chit Chat");
        // the pushed list covers the index beneath it and takes its taps
        assertTrue(pushed.isClickable() && pushed.getBackground().getOpacity() == PixelFormat.OPAQUE);
        RecyclerView topics = list(pushed);
        assertEquals(CHIT_CHAT_PAGE_1, rows(topics));
        assertEquals("Chit Chat", a.getToolbarTitle());
        // "Off Topic" heads Chit Chat's first page, and tapping it pushes another list under the
        // tag "Off Topic".
        click(topics, "Off Topic");
        assertEquals(Arrays.asList("Random thoughts"), rows(list(settled(a, "Off Topic"))));
    }

    @Test
    public void forumTopicsScrollLoadsPageTwo() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = chitChat(a);
        assertEquals(CHIT_CHAT_PAGE_1, rows(list));
        // Scrolling toward the end asks for the next page; its rows are appended after a "Page 2"
        // row, so the wait ends once that row is bound.
        list.scrollBy(0, 300);
        waitFor(() -> rows(list).contains("Page 2"));
        List<String> all = new ArrayList<>(CHIT_CHAT_PAGE_1);
        all.addAll(Arrays.asList("Page 2", "Favourite music"));
        assertEquals(all, rows(list));
    }

    @Test
    public void secondSwipeReloadsForumFromNetwork() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = chitChat(a);
        // Edits the app's own database directly, changing the cached topics of forum 3, so a
        // reload that comes from the cache differs from one that comes from the forum.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mobi.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update topic set prefix = 'cached' where cid = '3'");
        db.close();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // reads it and the test calls onRefresh() the way a swipe would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        refresh.onRefresh();
        View status = ((View) list.getParent().getParent()).findViewById(R.id.statusDisplay);
        // After the first refresh the status view stays hidden, with no loading state shown.
        assertEquals(View.GONE, status.getVisibility());
        refresh.onRefresh();
        // The second refresh empties the adapter at once, before the forum answers; the final
        // check then expects the page exactly as the forum serves it.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> status.getVisibility() == View.GONE);
        assertEquals(CHIT_CHAT_PAGE_1, rows(list));
    }

    @Test
    public void todaysPostAndUnansweredThreads() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.onNavigate("Today's Post");
        List<String> today = rows(list(settled(a, "Today's Post")));
        assertEquals("Today's Post", a.getToolbarTitle());
        assertTrue(today.toString(), today.containsAll(Arrays.asList("Post your holiday photos", "Weekend plans", "New app released")));
        assertFalse(today.contains("Favourite music"));
        a.onNavigate("Unanswered Threads");
        // Unlike the other lists, this one is compared in full and in order.
        assertEquals(Arrays.asList("New app released", "Anyone here from Cebu?", "Site maintenance"), rows(list(settled(a, "Unanswered Threads"))));
    }

    @Test
    public void searchListsResultsOrNotFound() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The query EditText is found by position, as the first child of search_view's first
        // child, so a change in that layout's nesting breaks this cast.
        EditText query = (EditText) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.search_view)).getChildAt(0)).getChildAt(0);
        query.setText("Boracay");
        // Submitting the search opens a fragment whose tag and toolbar title are the query text.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Post your holiday photos"), rows(list(settled(a, "Boracay"))));
        assertEquals("Boracay", a.getToolbarTitle());
        query.setText("zeppelin");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no match, settled() returns because rl_notFound became visible, not because the
        // list loaded.
        View v = settled(a, "zeppelin");
        assertEquals(View.VISIBLE, v.findViewById(R.id.rl_notFound).getVisibility());
        assertEquals(0, list(v).getAdapter().getItemCount());
    }
}
