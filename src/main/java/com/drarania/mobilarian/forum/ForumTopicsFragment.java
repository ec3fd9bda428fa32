/*
 * Shows one forum's topics and sub-forums as a paged, endlessly scrolling list. Each page is read
 * from the local topic cache first and fetched over the network only when the cache returns
 * nothing. Every successful load passes through appendItems(), which advances the shared page
 * counter, and pages that came from the network are then written back to the cache. Refresh skips
 * the cache and restarts at page 1. Tapping a sub-forum pushes a new instance of this fragment for
 * it.
 */
package com.drarania.mobilarian.forum;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.RecyclerFragment;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.Marker;
import com.drarania.mobilarian.common.RequestCodes;
import com.drarania.mobilarian.common.ValueHolder;
import com.drarania.mobilarian.database.TopicDbHelper;
import com.drarania.mobilarian.tasks.ThreadListTask;

import java.util.ArrayList;
import java.util.List;

public class ForumTopicsFragment extends RecyclerFragment implements TopicAdapter.ItemListener {
    private TopicAdapter adapter;
    private List<Object> items = new ArrayList<>();
    private String baseUrl, cookies;
    private int forumId, page;
    private TopicDbHelper cache;
    private ThreadListTask loader;
    private String filter;

    /**
     * Packs the arguments that setupViews() reads back; filter goes under LAST_KEY and later
     * becomes the toolbar title to restore.
     */
    public static ForumTopicsFragment newInstance(String url, String cookies, int id, String filter) {
        ForumTopicsFragment fragment = new ForumTopicsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ExtraKeys.BASE_KEY, url);
        bundle.putString(ExtraKeys.COOKIES_KEY, cookies);
        bundle.putInt(ExtraKeys.ID_KEY, id);
        bundle.putString(ExtraKeys.LAST_KEY, filter);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * page is the number of the page being added. From page 2 on, the Marker that onLoadMore()
     * appended is last, so it is dropped and a header is added. For example, the second load adds
     * "Page 2" before its rows and leaves page at 3.
     */
    private void appendItems(List<Object> data) {
        if (page > 1) {
            items.remove(items.size() - 1); // remove Marker
            getEndlessScroller().finishLoading();
            items.add(new ValueHolder("Page " + page));
        }
        items.addAll(data);
        adapter.notifyDataSetChanged();

        getSwipeRefresh().setEnabled(true);
        getSwipeRefresh().setRefreshing(false);
        getStatusDisplay().hide();
        page++;
    }

    /**
     * An empty cached list is taken to mean the page is not cached, so the network is used
     * instead.
     */
    private void loadCachedOrRemote() {
        List<Object> cached = cache.loadTopics(String.valueOf(forumId), page);
        if (cached.size() > 0) {
            appendItems(cached);
        } else {
            loadFromNetwork();
        }
    }

    private void loadFromNetwork() {
        loader = new ThreadListTask(baseUrl + Urls.forumPage + forumId, cookies);
        loader.setListener(new ThreadListTask.TopicLoadCallback() {
            @Override
            public void onItemsLoaded(List<Object> data) {
                appendItems(data);
                // appendItems() has already advanced page, so page - 1 is the page these rows
                // belong to; an empty result is not stored.
                if (data.size() > 0) {
                    // cache the page that was just loaded
                    cache.saveTopics(String.valueOf(forumId), page - 1, data);
                }
            }

            @Override
            public void onError(String message) {
                // The first page has no Marker to remove, so a not-found status is shown. Later
                // pages drop the Marker and report its old index, which equals the new list size.
                if (page == 1) {
                    getStatusDisplay().showNotFound();
                } else {
                    items.remove(items.size() - 1); // remove Marker
                    adapter.notifyItemRemoved(items.size());
                    getEndlessScroller().finishLoading();
                }
            }
        });
        loader.execute(page);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view;
    }

    @Override
    public void onRefresh() {
        if (loader != null) loader.cancel(true);
        // With page back at 1, appendItems() adds the next result without removing a Marker or
        // adding a header.
        page = 1;
        items.clear();
        adapter.notifyDataSetChanged();

        // skip the cache and reload from the network
        loadFromNetwork();
    }

    @Override
    public void onLoadMore() {
        // add the progress item then load the data
        items.add(new Marker());
        // The Marker stays last until appendItems() or onError() removes it; both rely on that
        // position.
        adapter.notifyItemInserted(items.size() - 1);
        loadCachedOrRemote();
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        adapter = new TopicAdapter(items);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    protected RecyclerConfig getConfig() {
        return new RecyclerConfig(true, true, true);
    }

    @Override
    public void setupViews(View v) {
        // With no arguments nothing is loaded, and cache stays null, which onDestroy() allows for.
        Bundle args = getArguments();
        if (args == null) return;

        page = 1;
        baseUrl = args.getString(ExtraKeys.BASE_KEY);
        // The cookies are handed to sub-forums unchanged.
        cookies = args.getString(ExtraKeys.COOKIES_KEY);
        forumId = args.getInt(ExtraKeys.ID_KEY);
        // This holds the title to restore in onDestroy() when leaving the fragment.
        filter = args.getString(ExtraKeys.LAST_KEY);

        // The helper stays open for the fragment's life and is closed in onDestroy().
        cache = new TopicDbHelper(getContext());

        loadCachedOrRemote();
    }

    @Override
    public void onItemClick(int position) {
        Object item = items.get(position);
        if (item instanceof TopicItem) {
            TopicItem data = (TopicItem) item;
            IntentLauncher.openThread(getActivity(), data.getId(), data.getTitle(), data.getTotalPages(), RequestCodes.FORUM_TOPIC);
        } else if (item instanceof SubCategory) {
            try {
                // sub-forum ids carry a "forum" prefix before the number
                SubCategory subCategory = (SubCategory) item;
                String idText = subCategory.getId();
                // For example, an id of "forum12" becomes 12; a non-numeric remainder throws, is
                // only logged below, and nothing opens.
                int forumId = Integer.parseInt(idText.replace("forum", ""));
                // The current toolbar title becomes the child's filter, so the child's onDestroy()
                // puts it back when the user returns here.
                getHostActivity().showFragment(subCategory.getTitle(),
                        newInstance(baseUrl,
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
        if (loader != null) loader.cancel(true);
        if (cache != null) cache.close();
        // filter is null when no title was passed, and then the toolbar title is left unchanged.
        if (filter != null) getHostActivity().setToolbarTitle(filter);
        super.onDestroy();
    }
}
