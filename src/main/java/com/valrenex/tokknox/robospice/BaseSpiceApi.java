package com.valrenex.tokknox.robospice;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.roboguice.fragment.event.OnSaveInstanceStateEvent;

import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.Observes;

/**
 * Ties a SpiceManager to the activity and fragment lifecycles through RoboGuice events, and
 * forwards each one to overridable template methods.
 */
public abstract class BaseSpiceApi {
    private final SpiceManager spiceMgr;
    private final ApiEventsSource eventsSource;

    protected BaseSpiceApi(@NonNull final SpiceManager spiceManager, @NonNull final ApiEventsSource eventsSource) {
        this.spiceMgr = spiceManager;
        this.eventsSource = eventsSource;
    }

    /**
     * Both the context and the fragment onCreate events reach the same hook, so subclasses need
     * not tell them apart.
     */
    public final void onCreate(@Observes final OnCreateEvent event) {
        this.onCreate(event.getContext(), event.getSavedInstanceState());
    }

    public final void onCreate(@Observes final com.valrenex.tokknox.roboguice.fragment.event.OnCreateEvent event) {
        this.onCreate(event.getFragment().getContext(), event.getSavedInstanceState());
    }

    /**
     * Subclasses can override this method to receive onCreate callback instead of relying on RoboGuice events.
     * This is the equivalent of onCreate lifecycle callback of Activities and Fragments.
     * @param context the context
     * @param savedInstanceState the saved instance state bundle
     */
    protected void onCreate(final Context context, final Bundle savedInstanceState) {}

    public final void onSaveInstanceState(@Observes final OnSaveInstanceStateEvent event) {
        this.onSaveInstanceState(event.getOutState());
    }

    /**
     * The activity's save event reaches the same hook as the fragment's, so requests made in an
     * activity are kept across its recreation too.
     */
    public final void onSaveInstanceState(@Observes final roboguice.activity.event.OnSaveInstanceStateEvent event) {
        this.onSaveInstanceState(event.getSavedInstanceState());
    }

    /**
     * Subclasses can override this method to receive onSaveInstanceState callback instead of relying on RoboGuice events.
     * This is the equivalent of onSaveInstanceState lifecycle callback of Activities and Fragments.
     * @param outState the bundle for storing state
     */
    protected void onSaveInstanceState(final Bundle outState) {}

    /**
     * The started check keeps a second start event, for example from both an activity and its
     * fragment, from starting the manager twice.
     */
    public final void onStart(@Observes final OnStartEvent event) {
        if (!this.spiceMgr.isStarted()) {
            this.onStart(event.getContext());
        }
    }

    public final void onStart(@Observes final com.valrenex.tokknox.roboguice.fragment.event.OnStartEvent event) {
        if (!this.spiceMgr.isStarted()) {
            this.onStart(event.getFragment().getContext());
        }
    }

    /**
     * Subclasses can override this method to receive onStart callback instead of relying on RoboGuice events.
     * This is the equivalent of onStart lifecycle callback of Activities and Fragments.
     * @param context The context
     */
    @CallSuper
    protected void onStart(@NonNull final Context context) {
        this.spiceMgr.start(context);
    }

    /**
     * Stopping only a started manager keeps duplicate stop events from acting twice.
     */
    public final void onStop(@Observes final OnStopEvent event) {
        if (this.spiceMgr.isStarted()) {
            this.onStop();
        }
    }

    public final void onStop(@Observes final com.valrenex.tokknox.roboguice.fragment.event.OnStopEvent event) {
        if (this.spiceMgr.isStarted()) {
            this.onStop();
        }
    }

    /**
     * Subclasses can override this method to receive onStop callback instead of relying on RoboGuice events.
     * This is the equivalent of onStop lifecycle callback of Activities and Fragments.
     */
    @CallSuper
    protected void onStop() {
        this.spiceMgr.shouldStop();
    }

    /**
     * Implementations drop any bookkeeping held for the given request.
     */
    public abstract void forgetRequestId(@NonNull final RequestId requestId);

    @NonNull
    public final SpiceManager getSpiceManager() {
        return spiceMgr;
    }

    @NonNull
    public final ApiEventsSource getEventsSource() {
        return eventsSource;
    }

}
