/*
 * A RecyclerView scroll listener that pauses and resumes one ImageLoader as the list's scroll
 * state changes. Two flags fixed at construction choose whether dragging and settling pause it.
 * The idle state resumes it in every case.
 */
package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView counterpart of Universal Image Loader's own PauseOnScrollListener, which only works
 * with AbsListView. It pauses the image loader while the list is dragged and/or flung, and resumes
 * it once the list comes to rest.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * The loader being paused; pausing it holds back every load that goes through this loader, not
     * only this list's.
     */
    private final ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    /**
     * @param imageLoader The image loader to pause and resume.
     * @param pauseOnScroll Whether loading pauses while the user drags the list.
     * @param pauseOnFling Whether loading pauses while the list settles after a fling.
     */
    public PauseOnScrollListener(@NonNull ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Only the idle state resumes loading, so a fling that follows a paused drag stays paused
        // until the list stops, even when pauseOnFling is false.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Idle resumes whatever the flags are, and this is the only state that resumes.
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    // With pauseOnScroll false, a drag leaves loading running.
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
            // Any other state value leaves the loader as it is.
            default:
                break;
        }
    }
}
