/*
 * A ScrollView that reports touch and scroll progress to one callback object, which the three
 * overrides share through their flags. onInterceptTouchEvent marks the start of a gesture on
 * finger down. onScrollChanged reports each position along with the first-scroll and dragging
 * flags, and works out the direction. onTouchEvent reports the last direction when the finger
 * lifts or the gesture is cancelled. Nothing is tracked while no callbacks are set, so the state
 * is only consistent for gestures that begin after callbacks are attached.
 */
package com.valrenex.tokknox.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to callbacks: each scroll position, the finger going
 * down, and the finger going up with the direction the content was last moved in.
 */
public class ObservableScrollViewEx extends ScrollView {

    /** Which way a drag moved the content, as reported when the finger goes up. */
    public enum ScrollState {
        STOP,
        UP,
        DOWN
    }

    public interface ObservableScrollViewExCallbacks {
        /**
         * @param scrollY The new vertical scroll position.
         * @param firstScroll True for the first scroll after the finger went down.
         * @param dragging True while the finger moves the content.
         */
        void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent(ScrollState scrollState);
    }

    private ObservableScrollViewExCallbacks callbacks;
    /**
     * Last scroll position seen, compared with the next one to find the direction. It starts at 0.
     */
    private int prevScrollY;
    /**
     * Set on finger down and cleared after the next scroll report, so at most one report per
     * gesture carries true.
     */
    private boolean firstScroll;
    /**
     * True from finger down until up or cancel. Scrolls outside that span, such as a fling
     * continuing after the finger lifts, report false.
     */
    private boolean dragging;
    /**
     * Reset to STOP on each finger down, so a tap with no scroll reports STOP.
     */
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableScrollViewEx(Context context) {
        super(context);
    }

    public ObservableScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewCallbacks(@Nullable ObservableScrollViewExCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            // The flags are reported as they stood before this change; only after that is
            // firstScroll cleared.
            callbacks.onScrollChanged(t, firstScroll, dragging);
            firstScroll = false;
            // Example: scrollY going from 100 to 140 sets UP, and from 140 to 120 sets DOWN. An
            // equal value keeps the last direction.
            if (t > prevScrollY) {
                scrollState = ScrollState.UP;
            } else if (t < prevScrollY) {
                scrollState = ScrollState.DOWN;
            }
            prevScrollY = t;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down event may be taken by a child, so it is reported when it passes here.
            firstScroll = dragging = true;
            scrollState = ScrollState.STOP;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = dragging = false;
                    // Reports the direction of the last scroll in this gesture, or STOP if the
                    // content never moved.
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
