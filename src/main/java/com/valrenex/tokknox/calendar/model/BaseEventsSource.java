/*
 * Listener registry for EventsSource implementations. Subclasses call the protected notify methods
 * when a range load finishes, a single event loads, is missing, fails or is not cached, or the
 * last update time is found. Each method forwards to the matching EventsSourceListener callback on
 * every registered listener. addListener and removeListener reject null with
 * IllegalArgumentException.
 */
package com.valrenex.tokknox.calendar.model;

import com.valrenex.tokknox.calendar.robospice.model.EventsList;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public abstract class BaseEventsSource implements EventsSource {
    /**
     * Created lazily on the first addListener, so it stays null while no listener has ever been
     * registered.
     */
    private List<EventsSourceListener> listeners;

    @Override
    public void addListener(EventsSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }

        if (listeners == null) {
            listeners = new LinkedList<>();
        }

        // Equal listeners are stored once, so repeated registration does not cause duplicate
        // callbacks.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(EventsSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }

        // Removing a listener that was never added, or removing before any add, does nothing.
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Echoes the requested calendar ids and the start/end range back with the results, so a
     * listener can match this answer to the request it made.
     */
    protected void notifyEventsLoaded(EventsList events, Set<String> calendarIds, DateTime start, DateTime end) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (EventsSourceListener l : listeners) {
            l.onEventsLoaded(this, events, calendarIds, start, end);
        }
    }

    /**
     * Delivers the result of a single-event load by id, as opposed to notifyEventsLoaded for a
     * range.
     */
    protected void notifyEventLoaded(EventImpl event) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (EventsSourceListener l : listeners) {
            l.onEventLoaded(this, event);
        }
    }

    /**
     * The event id is passed through so listeners can tell which of several pending lookups had no
     * match.
     */
    protected void notifyEventNotFound(String eventId) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (EventsSourceListener l : listeners) {
            l.onEventNotFound(this, eventId);
        }
    }

    protected void notifyEventFailedToLoad(String eventId, Exception error) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (EventsSourceListener l : listeners) {
            l.onEventFailedToLoad(this, eventId, error);
        }
    }

    /**
     * Single-event counterpart of the cache-miss outcome; it reports the id rather than any data.
     */
    protected void notifyEventNotInCache(String eventId) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (EventsSourceListener l : listeners) {
            l.onEventNotFoundInCache(this, eventId);
        }
    }

    /**
     * Delivers the answer to EventsSource.getLastUpdated, whose own return type is void.
     */
    protected void notifyLastUpdateTimeKnown(DateTime lastUpdateTime) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (EventsSourceListener l : listeners) {
            l.onLastUpdatedKnown(this, lastUpdateTime);
        }
    }
}
