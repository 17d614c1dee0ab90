/*
 * Loads one event by id in two steps, cache first and then server, parsing each result string into
 * an Event with EventFactory and reporting to an optional listener. load(eventId) stores the id of
 * the first repository request. update() sees repository events only while registered between
 * onStart and onStop, and it acts only on events whose request id equals the stored one. The event
 * id travels inside GetEventRequestId, so the follow-up server request reuses it. For example,
 * load("e1") first asks the cache for e1 and reports a parsed cache hit with fromCache true. It
 * then asks the server for e1, reports that result with fromCache false and clears the id.
 */
package com.valrenex.firsttouch.calendar.interactor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.interactor.request.GetEventRequestId;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observable;
import java.util.Observer;

public class EventLoader implements Observer, ActivityLifeCycleListener {

    @Inject
    public EventLoader(@NonNull EventRepository eventRepository, @NonNull EventFactory eventFactory) {
        this.eventRepository = eventRepository;
        this.eventFactory = eventFactory;
    }

    public interface Listener {

        void onEventLoaded(@NonNull Event event, boolean fromCache);

        void onLoadEventError(@NonNull String eventId, @Nullable Throwable error);
    }

    private final EventRepository eventRepository;

    private final EventFactory eventFactory;

    private Listener listener;

    /**
     * Id of the request in flight, or null when idle; isLoading() and the single-load rule in
     * load() depend on it.
     */
    private GetEventRequestId getEventRequestId;

    /**
     * Set after the first cache step and never cleared, so later loads, even for a different event
     * id, skip the cache and query the server directly.
     */
    private boolean cachedEventLoaded;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return getEventRequestId != null;
    }

    public void load(@NonNull String eventId) {
        if (isLoading()) {
            throw new UnsupportedOperationException("Another event is being loaded");
        }

        loadEvent(eventId);
    }

    // Reads from the cache first, then from the server once the cache has been handled.
    private void loadEvent(String eventId) {
        getEventRequestId = eventRepository.get(Session.getCurrent(), eventId, !cachedEventLoaded);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof SuccessEvent) {
            SuccessEvent event = (SuccessEvent) data;

            if (event.getRequestId().equals(getEventRequestId)) {
                Object result = event.getResult();

                // Results that are not strings are ignored and leave the request pending.
                if (result instanceof String) {
                    if (getEventRequestId.isFromCache()) {
                        cachedEventLoaded = true;

                        Event theEvent = null;
                        // A cache entry that fails to parse is only logged; the listener gets no
                        // callback and the server request still follows.
                        try {
                            theEvent = eventFactory.create((String) result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (listener != null && theEvent != null) listener.onEventLoaded(theEvent, true);

                        loadEvent(getEventRequestId.getEventId());
                    } else {
                        Event theEvent = null;
                        Exception error = null;
                        // Here a parse failure ends the load as an error, and the caught exception
                        // is passed to onLoadEventError.
                        try {
                            theEvent = eventFactory.create((String) result);
                        } catch (Exception e) {
                            error = e;
                        }

                        if (listener != null) {
                            if (theEvent != null)
                                listener.onEventLoaded(theEvent, false);
                            else
                                listener.onLoadEventError(getEventRequestId.getEventId(), error);
                        }

                        getEventRequestId = null;
                    }
                }
            }
        } else if (data instanceof FailureEvent) {
            FailureEvent event = (FailureEvent) data;

            if (event.getRequestId().equals(getEventRequestId)) {
                // A failed cache read is not reported; only a server failure reaches the listener.
                if (getEventRequestId.isFromCache()) {
                    cachedEventLoaded = true;

                    loadEvent(getEventRequestId.getEventId());
                } else {
                    if (listener != null) listener.onLoadEventError(getEventRequestId.getEventId(), event.getError());

                    getEventRequestId = null;
                }
            }
        } else if (data instanceof CacheMissEvent) {
            CacheMissEvent event = (CacheMissEvent) data;

            // A cache miss produces no callback and moves straight to the server request for the
            // same event id.
            if (event.getRequestId().equals(getEventRequestId)) {
                cachedEventLoaded = true;

                loadEvent(getEventRequestId.getEventId());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    public void onStart() {
        eventRepository.getEventSource().addObserver(this);
    }

    @Override
    public void onStop() {
        eventRepository.getEventSource().deleteObserver(this);
    }
}
