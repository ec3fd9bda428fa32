/*
 * Shows query results or one of several fixed listings as a paged, endlessly scrolling topic list
 * through TopicAdapter. Page 1 of a query goes to the network; other pages and types ask the cache
 * first and run a SearchTask only when it returns nothing. Results arrive in onSearchResults() or
 * onError(), and appendItems() advances the shared page counter. The cursor taken from the first
 * page's result is reused to build every later request. A missing login is handed to the host
 * activity.
 */
package com.drarania.mobilarian.search;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.RecyclerFragment;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.Marker;
import com.drarania.mobilarian.common.RequestCodes;
import com.drarania.mobilarian.common.ValueHolder;
import com.drarania.mobilarian.database.TopicDatabase;
import com.drarania.mobilarian.forum.TopicAdapter;
import com.drarania.mobilarian.forum.TopicItem;
import com.drarania.mobilarian.tasks.SearchTask;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends RecyclerFragment
        implements SearchTask.SearchListener, TopicAdapter.ItemListener {
    private TopicAdapter adapter;
    private List<Object> items = new ArrayList<>();
    private String baseUrl, cursor, cookies;
    private int page, searchType;
    private String query, cacheKey;

    private SearchTask searchTask;
    private TopicDatabase cache;

    /**
     * A query search is always type 1.
     */
    public static SearchResultsFragment newInstanceByQuery(String url, String cookies, String query) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ExtraKeys.BASE_KEY, url);
        bundle.putString(ExtraKeys.COOKIES_KEY, cookies);
        bundle.putString(ExtraKeys.QUERY_KEY, query);
        bundle.putInt(ExtraKeys.TYPE_KEY, 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * searchType is stored as given; startSearch() treats 1 as a query and 2, 3 and 4 as listings.
     */
    public static SearchResultsFragment newInstanceByType(String url, String cookies, int searchType) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ExtraKeys.BASE_KEY, url);
        bundle.putString(ExtraKeys.COOKIES_KEY, cookies);
        bundle.putInt(ExtraKeys.TYPE_KEY, searchType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * From page 2 on, this drops the trailing Marker and adds a "Page n" header, then shows the
     * rows and advances page. For example, the third load adds "Page 3" and leaves page at 4.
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

    private void loadCachedOrRemote() {
        // A cached first page also restores cursor so later pages can be fetched; an empty result
        // falls back to the network.
        cache.loadTopics(cacheKey, page, new TopicDatabase.TopicLoadCallback() {
            @Override
            public void onTopicsLoaded(List<Object> result, String newCursor) {
                if (result.size() > 0) {
                    if (page == 1) {
                        cursor = newCursor;
                    }
                    appendItems(result);
                } else {
                    startSearch();
                }
            }
        });
    }

    // search type 1 runs a query; 2, 3 and 4 load fixed listing pages
    private void startSearch() {
        if (searchType == 1) {
            if (page == 1) {
                // Only page 1 sets cursor; later pages reuse the one kept from the first result.
                cursor = baseUrl + Urls.searchPage;
            }
            searchTask = new SearchTask(baseUrl, cursor, page, cookies, SearchTask.MODE_SEARCH);
            searchTask.setListener(this);
            // Only query mode is given the store's DAO and the query.
            searchTask.execute(cache.openDao(), query);
        } else {
            if (searchType == 2) {
                if (page == 1) cursor = baseUrl + Urls.newThreadsSearch;
            } else if (searchType == 3) {
                if (page == 1) cursor = baseUrl + Urls.dailySearch;
            } else if (searchType == 4) {
                if (page == 1) cursor = baseUrl + Urls.searchProcess;
            }
            // Types other than 2, 3 or 4 leave cursor as it was.
            searchTask = new SearchTask(baseUrl, cursor, page, cookies, SearchTask.MODE_PAGE);
            searchTask.setListener(this);
            searchTask.execute();
        }
    }

    @Override
    public void onSearchResults(int mode, List<Object> data, String newCursor, String reqInfo) {
        // Runs before appendItems(), so page is still the number of the page just loaded.
        if (page == 1) cursor = newCursor;
        appendItems(data);

        if (data.size() > 0) {
            if (mode == SearchTask.MODE_SEARCH) {
                if (reqInfo != null) {
                    // For a query only the request info is saved, using page after appendItems()
                    // advanced it. For example, the results of page 1 are saved under page 2.
                    cache.saveRequestInfo(cacheKey, page, reqInfo);
                }
            } else if (mode == SearchTask.MODE_PAGE) {
                // Listing rows are stored under page - 1, the page they came from, together with
                // the new cursor.
                cache.saveTopics(cacheKey, page - 1, data, newCursor, reqInfo);
            }
        }
    }

    @Override
    public void onError(String message) {
        // Page 1 has no Marker to remove, so a not-found status is shown instead.
        if (page == 1) {
            getStatusDisplay().showNotFound();
        } else {
            items.remove(items.size() - 1); // remove Marker
            adapter.notifyItemRemoved(items.size());
            getEndlessScroller().finishLoading();
        }
    }

    @Override
    public void onLoginRequired() {
        getHostActivity().onLogout();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view;
    }

    @Override
    public void onRefresh() {
        if (searchTask != null) searchTask.cancel(true);
        // Resetting page to 1 makes startSearch() rebuild cursor from the base URL for types 1 to
        // 4.
        page = 1;
        items.clear();
        adapter.notifyDataSetChanged();

        // skip the cache and run the search again
        startSearch();
    }

    @Override
    public void onLoadMore() {
        // add the progress item then load the data
        items.add(new Marker());
        // appendItems() and onError() both expect the Marker to be the last item.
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
        Bundle args = getArguments();
        if (args == null) return;

        page = 1;
        baseUrl = args.getString(ExtraKeys.BASE_KEY);
        query = args.getString(ExtraKeys.QUERY_KEY);
        cookies = args.getString(ExtraKeys.COOKIES_KEY);
        searchType = args.getInt(ExtraKeys.TYPE_KEY);
        // Each search type has its own cache key; for example, type 2 uses "search_topic_2".
        cacheKey = "search_topic_" + searchType;

        cache = new TopicDatabase(getContext());
        // Later pages of a query still pass through loadCachedOrRemote() from onLoadMore().
        if (searchType == 1) {
            startSearch();
        } else {
            loadCachedOrRemote();
        }
    }

    @Override
    public void onItemClick(int position) {
        Object item = items.get(position);
        if (item instanceof TopicItem) {
            TopicItem data = (TopicItem) item;
            IntentLauncher.openThread(getActivity(), data.getId(), data.getTitle(), data.getTotalPages(), RequestCodes.SEARCH_TOPIC);
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // not used
    }

    @Override
    public void onDestroy() {
        if (searchTask != null) searchTask.cancel(true);
        // cache is null only when setupViews() returned early because there were no arguments.
        if (cache != null) cache.close();
        super.onDestroy();
    }
}
