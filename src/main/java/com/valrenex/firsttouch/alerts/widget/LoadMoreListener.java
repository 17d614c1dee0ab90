/*
 * Starts loading more of a feed when scrolling stops with the last list row visible, and switches
 * a footer between a progress indicator and text. The loading flag blocks a second load until the
 * owner calls setLoading(false), which also shows the text again.
 */
package com.valrenex.firsttouch.alerts.widget;

import android.support.annotation.NonNull;
import android.widget.AbsListView;

import com.valrenex.firsttouch.alerts.model.CachedFeed;

public class LoadMoreListener implements AbsListView.OnScrollListener {

    private CachedFeed feed;
    private LoadMoreView loadMoreView;

    private boolean loading;

    public LoadMoreListener(@NonNull CachedFeed feed, @NonNull LoadMoreView loadMoreView) {
        super();

        this.feed = feed;
        this.loadMoreView = loadMoreView;
    }

    /**
     * Takes the footer of a rebuilt list view, so later load states show on the view on screen.
     */
    public void setLoadMoreView(@NonNull LoadMoreView loadMoreView) {
        this.loadMoreView = loadMoreView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only once scrolling has settled; for example with 21 rows, a last visible position
        // of 20 meets the check.
        if ((scrollState == SCROLL_STATE_IDLE) &&
                (view.getLastVisiblePosition() >= (view.getCount() - 1))) {

            if (!loading) {
                // Loads only when the feed reports more items and has source ids; otherwise the
                // footer shows its text.
                if (feed.hasMore() && (!feed.getSourceIds().isEmpty())) {
                    loading = true;

                    feed.load();

                    loadMoreView.showProgress();

                } else {
                    loadMoreView.showText();
                }

            } else {
                // A load is already running, so only the progress indicator is restored.
                loadMoreView.showProgress();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void setLoading(boolean loading) {
        this.loading = loading;

        if (this.loading) {
            loadMoreView.showProgress();

        } else {
            loadMoreView.showText();
        }
    }
}
