/*
 * Injects the fragment's dependencies through the activity's RoboGuice injector in two stages and
 * fires its lifecycle events. Plain members are injected in onCreate, and view members are
 * injected in onViewCreated once the views exist. The EventManager is obtained in onCreate, so the
 * start, stop and save-state events all depend on onCreate having run first.
 */
package com.valrenex.tokknox.roboguice.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valrenex.tokknox.roboguice.fragment.event.OnCreateEvent;
import com.valrenex.tokknox.roboguice.fragment.event.OnSaveInstanceStateEvent;
import com.valrenex.tokknox.roboguice.fragment.event.OnStartEvent;
import com.valrenex.tokknox.roboguice.fragment.event.OnStopEvent;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;

/**
 * A support fragment whose members and views RoboGuice injects, and which fires its lifecycle
 * events on its activity's event manager, so that injected objects can follow them.
 */
public abstract class RoboFragment extends Fragment {
    private EventManager eventManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RoboInjector injector = RoboGuice.getInjector(getActivity());
        // The views do not exist yet at this point, so only members that are not views can be
        // injected here.
        injector.injectMembersWithoutViews(this);
        // The event manager comes from the activity's injector and is kept for the later lifecycle
        // callbacks.
        eventManager = injector.getInstance(EventManager.class);
        eventManager.fire(new OnCreateEvent(this, savedInstanceState));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent(this));
    }

    @Override
    public void onStop() {
        // The stop event fires before super.onStop, the reverse of the start event, so observers
        // still see a started fragment.
        eventManager.fire(new OnStopEvent(this));
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The event fires after super has written its own state, so observers can add entries to
        // the same bundle.
        eventManager.fire(new OnSaveInstanceStateEvent(this, outState));
    }
}
