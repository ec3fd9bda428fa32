/*
 * Builds the forum index from the base url and cookies in its arguments. setupViews shows the
 * cached index if CategoryDbHelper returns one, and otherwise starts a ForumListTask; pull to
 * refresh always goes to the network. Both paths end in showItems, which refills the list the
 * TopicAdapter holds. Tapping a sub-forum opens its topic list through the host activity, and
 * onDestroy cancels a running load and closes the cache.
 */
package com.drarania.mobilarian.category;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.RecyclerFragment;
import com.drarania.mobilarian.common.ValueHolder;
import com.drarania.mobilarian.database.CategoryDbHelper;
import com.drarania.mobilarian.forum.ForumTopicsFragment;
import com.drarania.mobilarian.forum.SubCategory;
import com.drarania.mobilarian.forum.TopicAdapter;
import com.drarania.mobilarian.tasks.ForumListTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the forum index: a header per category followed by its sub-forums. The index is cached
 * for a day by CategoryDbHelper.
 */
public class CategoryFragment extends RecyclerFragment implements TopicAdapter.ItemListener {
    private TopicAdapter adapter;
    /**
     * createAdapter hands this same list object to the adapter, so it is only ever cleared and
     * refilled, never replaced.
     */
    private List<Object> items = new ArrayList<>();
    private String baseUrl, cookies;
    private CategoryDbHelper cache;
    /**
     * Kept so onDestroy can cancel a load that is still running; each refresh replaces it with a
     * new task.
     */
    private ForumListTask loader;

    public static CategoryFragment newInstance(String url, String cookies) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ExtraKeys.BASE_KEY, url);
        bundle.putString(ExtraKeys.COOKIES_KEY, cookies);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Category headers are shown through the adapter's header row, which binds a ValueHolder.
     */
    private void showItems(List<Object> data) {
        // Sub-forums pass through unchanged and the order is kept, so each header stays right
        // above its own sub-forums.
        items.clear();
        for (Object item : data) {
            items.add(item instanceof CategoryItem ? new ValueHolder(((CategoryItem) item).getTitle()) : item);
        }
        adapter.notifyDataSetChanged();

        // Refresh is enabled once a result is shown, and clearing the refreshing flag ends the
        // spinner that a pull started.
        getSwipeRefresh().setEnabled(true);
        getSwipeRefresh().setRefreshing(false);
        getStatusDisplay().hide();
    }

    private void loadFromNetwork() {
        loader = new ForumListTask(baseUrl, cookies);
        loader.setListener(new ForumListTask.ForumListCallback() {
            @Override
            public void onForumsLoaded(List<Object> forums) {
                showItems(forums);
                // An empty result is still shown, but only a non-empty one is written to the
                // cache.
                if (forums.size() > 0) cache.saveCategories(forums);
            }

            @Override
            public void onError(String message) {
                getSwipeRefresh().setEnabled(true);
                getStatusDisplay().showNotFound();
            }
        });
        loader.execute();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view;
    }

    @Override
    public void onRefresh() {
        // skip the cache and reload from the network
        loadFromNetwork();
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        adapter = new TopicAdapter(items);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    protected RecyclerConfig getConfig() {
        return new RecyclerConfig(true, false, true);
    }

    @Override
    public void setupViews(View v) {
        Bundle args = getArguments();
        // Without arguments there is no url, so nothing loads and the list stays empty.
        if (args == null) return;

        baseUrl = args.getString(ExtraKeys.BASE_KEY);
        cookies = args.getString(ExtraKeys.COOKIES_KEY);
        cache = new CategoryDbHelper(getContext());

        // An empty result means no cache or a cache older than a day.
        List<Object> cached = cache.loadCategories();
        if (cached.size() > 0) {
            showItems(cached);
        } else {
            loadFromNetwork();
        }
    }

    @Override
    public void onItemClick(int position) {
        Object item = items.get(position);
        if (item instanceof SubCategory) {
            try {
                // sub-forum ids carry a "forum" prefix before the number
                SubCategory subCategory = (SubCategory) item;
                // For example, "forum12" gives 12. Any other leftover text makes parseInt throw,
                // which is logged below, and nothing opens.
                int forumId = Integer.parseInt(subCategory.getId().replace("forum", ""));
                getHostActivity().showFragment(subCategory.getTitle(),
                        ForumTopicsFragment.newInstance(baseUrl,
                                cookies,
                                forumId,
                                getHostActivity().getToolbarTitle()));
            } catch (Exception e) {
                Logger.logError(e.toString());
            }
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // not used
    }

    @Override
    public void onDestroy() {
        // Both fields are still null if setupViews returned early, hence the checks.
        if (loader != null) loader.cancel(true);
        if (cache != null) cache.close();
        super.onDestroy();
    }
}
