/*
 * Attaches a scroll listener to a RecyclerView that must use a LinearLayoutManager. It calls
 * onLoadMore when a downward scroll brings the last visible item within a threshold of the end.
 * The loading flag blocks further calls until the caller invokes finishLoading. setSuspended
 * blocks them as well, and a 200 ms cooldown drops near-duplicate triggers.
 */
package com.drarania.mobilarian.common;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class PagingScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private boolean loading;
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * How many items before the end of the list loading begins.
     */
    private int threshold = 5;

    private Handler handler = new Handler();
    private boolean justTriggered;
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            justTriggered = false;
        }
    };

    private boolean suspended = false;

    public PagingScrollListener(RecyclerView recyclerView, final OnLoadMoreListener loadMoreListener) {

        // Throws ClassCastException here if the RecyclerView's layout manager is not a
        // LinearLayoutManager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only scroll down!
                if (dy <= 0) return;

                if (loading || suspended) return;

                // Skip close consecutive calls
                if (justTriggered) return;

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();

                // Example: first visible item 10, 8 children on screen, threshold 5 gives 23. A
                // total of 23 triggers loading; a total of 24 does not.
                if ((firstVisibleItem + visibleItemCount + threshold) >= totalItemCount) {
                    loading = true;
                    justTriggered = true;

                    // Turn on just triggered flag and turn off in 200ms
                    // This way, consecutive calls will be skipped
                    handler.postDelayed(resetRunnable, 200);

                    if (loadMoreListener != null) loadMoreListener.onLoadMore();
                }

            }
        });
    }

    /**
     * Must be called after each load finishes; until then, no further onLoadMore fires.
     */
    public void finishLoading() {
        loading = false;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isLoading() {
        return loading;
    }
}
