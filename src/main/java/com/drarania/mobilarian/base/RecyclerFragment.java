/*
 * Builds a list screen on top of BaseFragment. onViewCreated sets up a vertical RecyclerView with
 * the adapter from createAdapter and reads getConfig() three times to decide on a divider, endless
 * paging and a two-step swipe refresh. It then creates a status display in the loading state and
 * finally calls setupViews. Subclasses load data in onRefresh and onLoadMore, then use the getters
 * to update the status display, paging and swipe state, so getConfig must return the same flags on
 * each call.
 */
package com.drarania.mobilarian.base;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.PagingScrollListener;
import com.drarania.mobilarian.common.StateViewController;

public abstract class RecyclerFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private StateViewController statusDisplay;
    private PagingScrollListener endlessScroller;

    /**
     * Created along with the fragment; it runs unlockRefresh 5 seconds after the first swipe.
     */
    private Handler handler = new Handler();
    /**
     * When true, the next swipe only arms refreshing; when false, the next swipe starts a real
     * refresh.
     */
    private boolean refreshLocked;

    public RecyclerFragment() {}

    public void onRefresh(){}
    public void onLoadMore(){}

    public PagingScrollListener getEndlessScroller() {
        return endlessScroller;
    }

    public SwipeRefreshLayout getSwipeRefresh(){
        return swipeRefresh;
    }

    public StateViewController getStatusDisplay(){
        return statusDisplay;
    }

    protected abstract RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter();

    @Override
    public void onViewCreated(View rootView) {
        recyclerView = rootView.findViewById(R.id.r_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (getConfig().dividerEnabled)
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(createAdapter());

        if (getConfig().endlessEnabled) {
            endlessScroller = new PagingScrollListener(recyclerView, new PagingScrollListener.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The subclass hook is called only while the scroller reports that it is
                    // loading. Posting it to the RecyclerView defers the call until after the
                    // current scroll callback has returned.
                    if (endlessScroller.isLoading()) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerFragment.this.onLoadMore();
                            }
                        });
                    }
                }
            });
        }

        if (getConfig().swipeEnabled) {
            // Starting locked makes the very first swipe only arm the refresh.
            refreshLocked = true;
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
            swipeRefresh.setColorSchemeResources(R.color.colorAccent);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The first swipe only unlocks refreshing; a second swipe within 5 seconds refreshes
                    if (refreshLocked) {
                        swipeRefresh.setRefreshing(false);
                        refreshLocked = false;
                        handler.postDelayed(unlockRefresh, 5000);
                        showMessage("Swipe down again to refresh");
                    }
                    else {
                        swipeRefresh.setEnabled(false);
                        refreshLocked = true;
                        // statusDisplay is assigned later in this same method, which finishes
                        // before any swipe can arrive.
                        statusDisplay.showLoading();
                        RecyclerFragment.this.onRefresh();
                    }
                }
            });
        }

        // Retry calls onRefresh() directly, skipping the two-swipe lock, and does not call
        // showLoading itself.
        statusDisplay = new StateViewController(rootView.findViewById(R.id.statusDisplay), new StateViewController.OnRetryListener() {
            @Override
            public void onRetry() {
                onRefresh();
            }
        });
        // The list starts in the loading state until the subclass reports a result through
        // getStatusDisplay.
        statusDisplay.showLoading();

        // Runs last, so subclasses find the RecyclerView, the optional scroller and swipe layout,
        // and statusDisplay already set.
        setupViews(rootView);
    }

    private final Runnable unlockRefresh = new Runnable() {
        @Override
        public void run() {
            try {
                // Returns to the locked state when the 5-second window ends, so a later swipe only
                // arms refreshing again.
                refreshLocked = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void scrollToPosition(int position){
        recyclerView.scrollToPosition(position);
    }

    public void setupViews(View fragmentView){}

    /**
     * The default is empty, so the "Swipe down again to refresh" hint is not shown unless a
     * subclass overrides this.
     */
    public void showMessage(String message){}

    protected abstract RecyclerConfig getConfig();

    /**
     * This is an inner class, so it can only be built with a RecyclerFragment instance, typically
     * inside getConfig. Its private flags are read directly by the outer class.
     */
    public class RecyclerConfig {
        private boolean swipeEnabled;
        private boolean endlessEnabled;
        private boolean dividerEnabled;

        public RecyclerConfig(boolean swipeEnabled, boolean endlessEnabled, boolean dividerEnabled) {
            this.swipeEnabled = swipeEnabled;
            this.endlessEnabled = endlessEnabled;
            this.dividerEnabled = dividerEnabled;
        }
    }
}
