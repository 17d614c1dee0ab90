/*
 * Listener registry for CalendarsSource implementations. Subclasses report one of three outcomes
 * (loaded, not in cache, failed) through the protected notify methods, which pass the outcome to
 * each registered listener in turn.
 */
package com.valrenex.tokknox.calendar.model;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseCalendarsSource implements CalendarsSource {
    /**
     * Stays null until the first addListener, so each notify method checks for null before
     * iterating.
     */
    private List<CalendarsSourceListener> listeners;

    @Override
    public void addListener(@NonNull CalendarsSourceListener l) {
        if (listeners == null) {
            listeners = new LinkedList<>();
        }

        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull CalendarsSourceListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Passes the same CalendarsList instance to every listener synchronously, in registration
     * order.
     */
    protected void notifyCalendarsLoaded(final CalendarsList calendars) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (CalendarsSourceListener l : listeners) {
            l.onCalendarsLoaded(this, calendars);
        }
    }

    /**
     * Reports the not-in-cache outcome, which carries no data beyond the source itself.
     */
    protected void notifyCalendarsNotInCache() {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (CalendarsSourceListener l : listeners) {
            l.onCalendarsNotFoundInCache(this);
        }
    }

    /**
     * Passes the caught exception unchanged to every listener.
     */
    protected void notifyCalendarsFailedToLoad(Exception error) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (CalendarsSourceListener l : listeners) {
            l.onCalendarsFailedToLoad(this, error);
        }
    }
}
