/*
 * Loads the current session's calendars in two steps, cache first and then server, and reports the
 * results to an optional listener. load() stores the id of the first repository request. update()
 * receives repository events only while registered between onStart and onStop, and it ignores any
 * event whose request id does not equal the stored one. A cache hit, a cache miss or a cache
 * failure each issue the server request. A server success or failure clears the id, which ends the
 * load and is what isLoading reports.
 */
package com.valrenex.firsttouch.calendar.interactor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.interactor.request.GetCalendarsRequestId;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.users.model.Session;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CalendarsLoader implements Observer, ActivityLifeCycleListener {

    @Inject
    public CalendarsLoader(@NonNull CalendarRepository calendarRepository) {
        this.calendarRepository = calendarRepository;
    }

    public interface Listener {

        void onCalendarsLoaded(@NonNull List<Calendar> calendars, boolean fromCache);

        void onLoadCalendarsError(@Nullable Throwable error);
    }

    private final CalendarRepository calendarRepository;

    private Listener listener;

    /**
     * Id of the request in flight, or null when idle. It is replaced by the server request id
     * after the cache step, so late events for the cache request no longer match.
     */
    private GetCalendarsRequestId requestId;

    /**
     * Set after the first cache step and never cleared, so every later load() asks the repository
     * with fromCache false and goes straight to the server.
     */
    private boolean cacheLoaded;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return requestId != null;
    }

    public void load() {
        if (isLoading()) {
            // Only one load may run at a time because update() tracks a single request id.
            throw new UnsupportedOperationException("Another load() in progress");
        }

        loadCalendars();
    }

    // Reads from the cache first, then from the server once the cache has been handled.
    private void loadCalendars() {
        requestId = calendarRepository.getCalendars(Session.getCurrent(), !cacheLoaded);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    public void onStart() {
        calendarRepository.getEventsSource().addObserver(this);
    }

    @Override
    public void onStop() {
        calendarRepository.getEventsSource().deleteObserver(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof SuccessEvent) {
            SuccessEvent event = (SuccessEvent) data;

            // A success carrying a null result is ignored here and leaves the request pending.
            if (event.getRequestId().equals(requestId) && event.getResult() != null) {
                // A cache hit is reported with fromCache true and is always followed by a server
                // request.
                if (requestId.isFromCache()) {
                    cacheLoaded = true;

                    if (listener != null) listener.onCalendarsLoaded((List<Calendar>) event.getResult(), true);

                    loadCalendars();
                } else {
                    if (listener != null) listener.onCalendarsLoaded((List<Calendar>) event.getResult(), false);

                    requestId = null;
                }
            }
        } else if (data instanceof FailureEvent) {
            FailureEvent event = (FailureEvent) data;

            if (event.getRequestId().equals(requestId)) {
                // A failed cache read is not reported; the listener only hears about failures of
                // the server request.
                if (requestId.isFromCache()) {
                    cacheLoaded = true;

                    loadCalendars();
                } else {
                    if (listener != null) listener.onLoadCalendarsError(event.getError());

                    requestId = null;
                }
            }
        } else if (data instanceof CacheMissEvent) {
            CacheMissEvent event = (CacheMissEvent) data;

            // A cache miss produces no callback and moves straight to the server request.
            if (event.getRequestId().equals(requestId)) {
                cacheLoaded = true;

                loadCalendars();
            }
        }
    }
}
