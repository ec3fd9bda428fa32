/*
 * Lists the user's subscriptions page by page, taking a page from a local cache when it has rows
 * and from the network otherwise. setupViews reads the arguments and calls requestPage, which asks
 * SubscriptionCache for the current page; an empty cached page leads to fetchPage, whose result
 * arrives in onThreadsLoaded, is appended and is saved to the cache. The items list is shared with
 * the adapter, and page names the next page to load. Removing a subscription runs a delete task
 * whose outcome comes back through onDeleted or onDeleteFailed.
 */
package com.drarania.mobilarian.subscriptions;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.RecyclerFragment;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.Marker;
import com.drarania.mobilarian.common.PopupMenus;
import com.drarania.mobilarian.common.RequestCodes;
import com.drarania.mobilarian.common.ValueHolder;
import com.drarania.mobilarian.database.SubscriptionCache;
import com.drarania.mobilarian.tasks.SubscriptionListTask;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsFragment extends RecyclerFragment
        implements SubscriptionListTask.ThreadListListener, SubscriptionsAdapter.ItemListener {

    private String baseUrl;
    private String cookies;
    /**
     * Optional toolbar title read from the arguments and put back when the fragment is destroyed.
     */
    private String lastValue;

    private int page;

    private List<Object> items = new ArrayList<>();
    private SubscriptionsAdapter adapter;

    private SubscriptionCache subscriptionCache;
    /**
     * Holds the latest task of either kind, list or delete, so only that one is cancelled by
     * onRefresh and onDestroy.
     */
    private SubscriptionListTask task;

    public static SubscriptionsFragment newInstance(String baseUrl, String cookies) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        Bundle args = new Bundle();
        args.putString(ExtraKeys.BASE_KEY, baseUrl);
        args.putString(ExtraKeys.COOKIES_KEY, cookies);
        fragment.setArguments(args);
        return fragment;
    }

    private void appendItems(List<SubscriptionItem> items) {
        // After page 1 the last element is expected to be the loading Marker added by onLoadMore;
        // it is replaced by a header such as "Page 3" before the new rows.
        if (page > 1) {
            this.items.remove(this.items.size() - 1);
            getEndlessScroller().finishLoading();
            this.items.add(new ValueHolder("Page " + page));
        }
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        getSwipeRefresh().setEnabled(true);
        getSwipeRefresh().setRefreshing(false);
        getStatusDisplay().hide();
        // The increment comes last, so code running after this sees the next page number, which is
        // why onThreadsLoaded saves under page - 1.
        page += 1;
    }

    private void requestPage() {
        subscriptionCache.loadSubscriptions(page, new SubscriptionCache.SubscriptionCallback() {
            @Override
            public void onLoaded(List<SubscriptionItem> items, boolean hasMore) {
                // Endless loading is only turned on here, never suspended here, so it stays on until
                // onRefresh suspends it.
                if (hasMore) {
                    getEndlessScroller().setSuspended(false);
                }
                if (items.size() > 0) {
                    appendItems(items);
                } else {
                    fetchPage();
                }
            }
        });
    }

    private void fetchPage() {
        task = new SubscriptionListTask(baseUrl, this.cookies);
        task.setListener(this);
        task.execute(page);
    }

    @Override
    public void onItemClick(int position) {
        Object obj = items.get(position);
        if (obj instanceof SubscriptionItem) {
            SubscriptionItem item = (SubscriptionItem)obj;
            IntentLauncher.openThread(
                    getActivity(), 
                    item.getId(), 
                    item.getTitle(),
                    item.getTotalPages(),
                    RequestCodes.SUBSCRIPTION_ORIGIN);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        Object value = items.get(position);
        if (value instanceof SubscriptionItem) {
            PopupMenus.showSubscriptionMenu(view, position, new PopupMenus.ItemActionListener() {
                @Override
                public void onItemAction(int action, int position) {
                    if (action == R.id.action_remove) {
                        // The row is marked as removing before the request starts, and the token
                        // saved with the cached list is passed to the delete task.
                        SubscriptionItem target = (SubscriptionItem)items.get(position);
                        adapter.setRemoving(true, target.getDeleteBox());
                        task = new SubscriptionListTask(baseUrl, cookies, target.getDeleteBox());
                        task.setListener(SubscriptionsFragment.this);
                        task.execute(subscriptionCache.loadToken());
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view;
    }

    /**
     * Resets to page 1 and always goes to the network, so a refresh never shows cached rows; a
     * page still loading is cancelled.
     */
    @Override
    public void onRefresh() {
        if (task != null) task.cancel(true);
        getEndlessScroller().setSuspended(true);
        page = 1;
        items.clear();
        adapter.notifyDataSetChanged();
        fetchPage();
    }

    @Override
    public void onLoadMore() {
        // The Marker shows a loading row at the end until appendItems or onError removes it.
        items.add(new Marker());
        adapter.notifyItemInserted(items.size() - 1);
        requestPage();
    }

    public void reload() {
        getStatusDisplay().showLoading();
        onRefresh();
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        adapter = new SubscriptionsAdapter(items);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    public void onDeleted(String subscriptionId) {
        adapter.removeSubscription(subscriptionId);
        // The row leaves both the adapter and the cache, so a later cached load does not show it
        // again.
        subscriptionCache.deleteSubscriptions(subscriptionId);
    }

    @Override
    public void onDeleteFailed(String subscriptionId) {
        // On failure the removing overlay is hidden and the row stays.
        adapter.setRemoving(false, subscriptionId);
    }

    @Override
    public void onThreadsLoaded(
            List<SubscriptionItem> subscriptions, 
            boolean hasMore, 
            String token) {
        appendItems(subscriptions);
        if (subscriptions.size() > 0) {
            // An empty network page is not cached, and hasMore is stored as "1" or "0". With page
            // 1 just appended, page is 2 here and the rows are saved under page 1.
            subscriptionCache.saveSubscriptions(page - 1, hasMore ? "1" : "0", subscriptions, token);
        }
        if (hasMore) {
            getEndlessScroller().setSuspended(false);
        }
    }

    @Override
    public void onError(String error) {
        // page still at 1 means no page has loaded, so the whole-screen not-found state is shown;
        // a later page only drops its loading Marker, and page stays the same so the next
        // load-more retries that page.
        if (page == 1) {
            getStatusDisplay().showNotFound();
            getSwipeRefresh().setRefreshing(false);
        } else {
            int last = items.size() - 1;
            items.remove(last);
            adapter.notifyItemRemoved(last);
            getEndlessScroller().finishLoading();
        }
    }

    @Override
    protected RecyclerConfig getConfig() {
        return new RecyclerConfig(true, true, true);
    }

    @Override
    public void setupViews(View view) {
        Bundle args = getArguments();
        // Without arguments nothing is set up and nothing is loaded.
        if (args == null) { return; }

        page = 1;
        baseUrl = args.getString(ExtraKeys.BASE_KEY);
        cookies = args.getString(ExtraKeys.COOKIES_KEY);
        lastValue = args.getString(ExtraKeys.LAST_KEY);

        subscriptionCache = new SubscriptionCache(getContext());

        requestPage();
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        if (subscriptionCache != null) {
            // The cache can be null here when setupViews returned before creating it.
            subscriptionCache.close();
        }
        if (lastValue != null) {
            getHostActivity().setToolbarTitle(lastValue);
        }
        super.onDestroy();
    }
}
