/*
 * Drives the thread screen, the subscriptions list, links and images in posts, and the
 * topic-creation wizard against the test server through Robolectric activities. Helpers log a user
 * in by storing cookies in the preferences and open Thread from the very intent that
 * IntentLauncher.openThread starts. They read rows by binding every adapter position into a new
 * view holder, or by laying the list out when a click needs a real position. Tests poll with
 * waitFor for pages, rows, menu items or dialogs before asserting, and idle the main looper after
 * clicks that post a dialog.
 */
package com.drarania.mobilarian.thread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarania.mobilarian.ForumTestBase;
import com.drarania.mobilarian.MainActivity;
import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.browser.Web;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.RequestCodes;
import com.drarania.mobilarian.create.topic.TopicCreate;
import com.drarania.mobilarian.database.DatabaseHelper;
import com.drarania.mobilarian.subscriptions.SubscriptionItem;
import com.drarania.mobilarian.subscriptions.SubscriptionsFragment;
import com.drarania.mobilarian.tasks.SubscriptionListTask;
import com.drarania.text.HtmlHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class ThreadTest extends ForumTestBase {

    private String logIn(String user, String password) throws Exception {
        String cookies = sessionOf(user, password);
        // commit, unlike apply, stores the user name and cookies synchronously, so they are in
        // place before the test starts an activity.
        prefs().edit().putString(ExtraKeys.USERNAME_KEY, user).putString(ExtraKeys.COOKIES_KEY, cookies).commit();
        return cookies;
    }

    /** Opens a thread the way a list does, through IntentLauncher.openThread. */
    private Thread open(int id, String title, int pages, int origin) {
        new DatabaseHelper(context);
        // A plain Activity calls openThread so the real intent and its extras can be captured;
        // "thread_" + 12 gives "thread_12", the id the subscription list reports later.
        Activity from = Robolectric.setupActivity(Activity.class);
        IntentLauncher.openThread(from, "thread_" + id, title, pages, origin);
        // openThread starts the thread for a result, so the intent is taken from
        // getNextStartedActivityForResult and used to build Thread.
        return Robolectric.buildActivity(Thread.class, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
    }

    private static ViewPager pager(Thread t) {
        return t.findViewById(R.id.viewpager);
    }

    private static ThreadFragment page(Thread t, int page) {
        // getFragment can return null before the pager has created that page, which is why loaded
        // checks for null first.
        return (ThreadFragment) ((ThreadPagerAdapter) pager(t).getAdapter()).getFragment(page);
    }

    private static boolean loaded(Thread t, int page) {
        return page(t, page) != null && page(t, page).isLoaded();
    }

    private static RecyclerView list(Thread t, int page) {
        return page(t, page).getView().findViewById(R.id.r_view);
    }

    /** The text of the view with the id in every row of the page, each row bound by its adapter. */
    private static List<String> cells(Thread t, int page, int id) {
        // Rows without a view of that id are skipped, so asking for tv_postBy gives one entry per
        // post row and leaves out the pager and reply rows.
        List<String> out = new ArrayList<>();
        for (RecyclerView.ViewHolder h : holders(list(t, page))) {
            TextView v = h.itemView.findViewById(id);
            if (v != null) out.add(v.getText().toString());
        }
        return out;
    }

    private static List<RecyclerView.ViewHolder> holders(RecyclerView list) {
        RecyclerView.Adapter a = list.getAdapter();
        List<RecyclerView.ViewHolder> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Each position gets a new holder bound off screen; these views are not attached to
            // the list, so clicks that need an adapter position use attached instead.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(h);
        }
        return out;
    }

    /** The row at the position as the list lays it out on screen; its clicks know their position. */
    private static RecyclerView.ViewHolder attached(RecyclerView list, int position) {
        // Scrolling and then measuring and laying out at a fixed 480 by 800 makes the list create
        // and attach the holder; without a layout pass, findViewHolderForAdapterPosition has
        // nothing to return.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static View find(View root, Class<?> type) {
        // A depth-first search that returns the first view of the type, the root included, or null
        // if there is none.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as showing a dialog fragment, before the
        // test looks for what they create.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscriptionsListedAndOneRemoved() throws Exception {
        logIn("alice", "alice123");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onNavigate("Subscription");
        RecyclerView list = settled(main, "Subscription").findViewById(R.id.r_view);
        assertEquals(List.of("Post your holiday photos", "Weekend plans", "What are you reading?", "Favourite music"), rows(list));
        // a pull to refresh while the next page loads shows the first page alone
        SubscriptionsFragment fragment = (SubscriptionsFragment) main.getSupportFragmentManager().findFragmentByTag("Subscription");
        // onLoadMore followed at once by onRefresh: the refresh must win, so after the wait the
        // list shows the same four first-page titles, with none appended.
        fragment.onLoadMore();
        fragment.onRefresh();
        waitFor(() -> rows(list).size() == 4);
        assertEquals(List.of("Post your holiday photos", "Weekend plans", "What are you reading?", "Favourite music"), rows(list));

        // A long click needs a holder that is attached; the remove action in its popup deletes row
        // 0, which leaves three rows.
        attached(list, 0).itemView.performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);
        waitFor(() -> rows(list).size() == 3);
        assertFalse(rows(list).contains("Post your holiday photos"));

        fragment.reload();
        waitFor(() -> rows(list).size() == 4);
        // After the reload the removed thread stays gone, and a fourth row, the sticky thread,
        // fills the list again.
        assertEquals(List.of("Weekend plans", "What are you reading?", "Favourite music", "Sticky: Welcome to Chit Chat"), rows(list));
    }

    @Test
    public void threadReadPageByPageWithPageDialog() throws Exception {
        // the list row knew one page; the forum's pagination gives two
        Thread t = open(12, "Post your holiday photos", 1, RequestCodes.FORUM_TOPIC);
        assertEquals("Post your holiday photos", t.getTitle());
        waitFor(() -> loaded(t, 0));
        assertEquals(List.of("alice", "bob", "carol"), cells(t, 0, R.id.tv_postBy));
        assertTrue(cells(t, 0, R.id.btn_page).contains("Page 1 of 2"));

        // Row 0 of a page holds the pager buttons, so clickPagerButton acts on the activity's
        // ViewPager.
        clickPagerButton(t, 0, R.id.btn_next);
        assertEquals(1, pager(t).getCurrentItem());
        waitFor(() -> loaded(t, 1));
        assertEquals(List.of("alice", "carol", "admin", "bob"), cells(t, 1, R.id.tv_postBy));

        clickPagerButton(t, 1, R.id.btn_page);
        idle();
        // The page dialog is a framework fragment, so it is looked up through getFragmentManager
        // under DIALOG_PAGER_KEY.
        PageSelectDialog dialog = (PageSelectDialog) t.getFragmentManager().findFragmentByTag(ExtraKeys.DIALOG_PAGER_KEY);
        ListView pages = dialog.getDialog().findViewById(R.id.lv_pages);
        // One entry per page, two here; clicking position 0 jumps back to the first page.
        assertEquals(2, pages.getAdapter().getCount());
        pages.performItemClick(null, 0, 0);
        assertEquals(0, pager(t).getCurrentItem());

        clickPagerButton(t, 0, R.id.btn_page);
        idle();
        dialog = (PageSelectDialog) t.getFragmentManager().findFragmentByTag(ExtraKeys.DIALOG_PAGER_KEY);
        // btn_last moves to the last page, which is index 1 of the two.
        dialog.getDialog().findViewById(R.id.btn_last).performClick();
        assertEquals(1, pager(t).getCurrentItem());
    }

    private static void clickPagerButton(Thread t, int page, int id) {
        holders(list(t, page)).get(0).itemView.findViewById(id).performClick();
    }

    @Test
    public void replyAfterVerificationQuestionAppearsOnLastPage() throws Exception {
        logIn("bob", "bob456");
        Thread t = open(12, "Post your holiday photos", 2, RequestCodes.FORUM_TOPIC);
        // The thread is opened with two pages, so the reply box is the last row of page index 1.
        waitFor(() -> loaded(t, 1));
        View box = attached(list(t, 1), list(t, 1).getAdapter().getItemCount() - 1).itemView;
        ((EditText) box.findViewById(R.id.et_content)).setText("Greetings from Manila");
        box.findViewById(R.id.iv_send).performClick();

        // The forum answers the post with a verification question in an AlertDialog; its answer
        // field is found by type, not by id.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("What is the capital of the Philippines?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((EditText) find(ask.getWindow().getDecorView(), EditText.class)).setText("Cebu");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a wrong answer: the forum refuses it and the question is asked again
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(again.getWindow().getDecorView(), EditText.class)).setText("Manila");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The reply lands on a new page, index 2, so the pager grew from two pages to three, and
        // the test waits for that page to load.
        waitFor(() -> pager(t).getCurrentItem() == 2 && loaded(t, 2));
        List<String> posts = cells(t, 2, R.id.tv_content);
        assertEquals("Greetings from Manila", posts.get(posts.size() - 1));
        assertEquals("bob", cells(t, 2, R.id.tv_postBy).get(0));
    }

    @Test
    public void subscribingMarksResultAndForumListsIt() throws Exception {
        String cookies = logIn("carol", "carol789");
        // Opened with the subscription origin, so the result must carry that same origin back.
        Thread t = open(12, "Post your holiday photos", 2, RequestCodes.SUBSCRIPTION_ORIGIN);
        Toolbar bar = t.findViewById(R.id.toolbar);
        // The menu item with id Menu.FIRST is waited for before it is invoked, since the toolbar
        // menu is not filled at once.
        waitFor(() -> bar.getMenu().findItem(Menu.FIRST) != null);
        bar.getMenu().performIdentifierAction(Menu.FIRST, 0);
        waitFor(() -> shadowOf(t).getResultIntent() != null);
        // The result is RESULT_OK with refresh set to true and the origin code, which tells the
        // caller to refresh its list.
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertTrue(shadowOf(t).getResultIntent().getBooleanExtra(ExtraKeys.REFRESH_KEY, false));
        assertEquals(RequestCodes.SUBSCRIPTION_ORIGIN, shadowOf(t).getResultIntent().getIntExtra(ExtraKeys.ORIGIN_KEY, -1));

        List<String> ids = new ArrayList<>();
        // A separate task checks the server side; onError adds "error" so that a failure also ends
        // the wait, and it then fails the equality check.
        SubscriptionListTask task = new SubscriptionListTask(server.baseUrl(), cookies);
        task.setListener(new SubscriptionListTask.ThreadListListener() {
            public void onThreadsLoaded(List<SubscriptionItem> threads, boolean hasMore, String token) { for (SubscriptionItem s : threads) ids.add(s.getId()); }
            public void onDeleted(String threadId) {}
            public void onError(String message) { ids.add("error"); }
            public void onDeleteFailed(String threadId) {}
        });
        task.execute(1);
        waitFor(() -> !ids.isEmpty());
        assertEquals(List.of("thread_12"), ids);
    }

    @Test
    public void linkAndImageInPostOpenWebView() throws Exception {
        Thread t = open(13, "What are you reading?", 1, RequestCodes.FORUM_TOPIC);
        waitFor(() -> loaded(t, 0));
        TextView content = null;
        // Keeps the last row whose content contains "Its page"; content stays null if none does.
        for (RecyclerView.ViewHolder h : holders(list(t, 0))) {
            TextView v = h.itemView.findViewById(R.id.tv_content);
            if (v != null && v.getText().toString().contains("Its page")) content = v;
        }
        Spanned text = (Spanned) content.getText();
        // The first clickable URL span starts an intent whose URL extra is the link target.
        text.getSpans(0, text.length(), HtmlHelper.ClickableUrlSpan.class)[0].onClick(content);
        assertEquals("https://www.example.com/manila", shadowOf(t).getNextStartedActivity().getStringExtra(ExtraKeys.URL_KEY));
        // The image span opens the Web activity with the attachment URL on the test server.
        text.getSpans(0, text.length(), HtmlHelper.ClickableImageSpan.class)[0].onClick(content);
        Intent web = shadowOf(t).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        String image = server.baseUrl() + "attachment.php?attachmentid=1";
        assertEquals(image, web.getStringExtra(ExtraKeys.URL_KEY));
        // Building Web from that intent shows that its WebView loads the same URL.
        Web w = Robolectric.buildActivity(Web.class, web).setup().get();
        WebView view = (WebView) find(w.getWindow().getDecorView(), WebView.class);
        assertEquals(image, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void topicWizardLoadsItsForm() throws Exception {
        logIn("alice", "alice123");
        // With ID_KEY 3, the title field is filled with "Chit Chat" only after loading, hence the
        // wait.
        TopicCreate c = Robolectric.buildActivity(TopicCreate.class, new Intent(context, TopicCreate.class).putExtra(ExtraKeys.ID_KEY, 3)).setup().get();
        EditText title = c.findViewById(R.id.et_title);
        waitFor(() -> title.getText().toString().equals("Chit Chat"));
        ViewPager pages = c.findViewById(R.id.viewpager);
        Button next = c.findViewById(R.id.btn_next), back = c.findViewById(R.id.btn_close);
        // On the second page the next button reads Submit; going back returns to index 0, and the
        // back button reads Close.
        next.performClick();
        assertEquals(1, pages.getCurrentItem());
        assertEquals("Submit", next.getText().toString());
        back.performClick();
        assertEquals(0, pages.getCurrentItem());
        assertEquals("Close", back.getText().toString());
    }
}
