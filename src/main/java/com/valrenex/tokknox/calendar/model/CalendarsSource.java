/*
 * Contract for loading the calendar list asynchronously. Callers register a
 * CalendarsSourceListener and then call load or load(forceLoad); the outcome arrives as exactly
 * one of the listener's three callbacks, dispatched by BaseCalendarsSource.
 */
package com.valrenex.tokknox.calendar.model;

import android.support.annotation.NonNull;

public interface CalendarsSource {
    /**
     * No-op adapter, so a listener can override only the callbacks it cares about.
     */
    public static class SimpleCalendarsSourceListener implements CalendarsSourceListener {
        @Override
        public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {
            //Do nothing
        }

        @Override
        public void onCalendarsNotFoundInCache(CalendarsSource source) {
            //Do nothing
        }

        @Override
        public void onCalendarsFailedToLoad(CalendarsSource source, Exception e) {
            //Do nothing
        }
    }

    /**
     * Each callback matches one notify method of BaseCalendarsSource: loaded, not found in cache,
     * or failed with an exception.
     */
    public static interface CalendarsSourceListener {
        void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars);
        void onCalendarsNotFoundInCache(CalendarsSource source);
        void onCalendarsFailedToLoad(CalendarsSource source, Exception e);
    }

    void addListener(@NonNull CalendarsSourceListener l);
    void removeListener(@NonNull CalendarsSourceListener l);

    void load();
    void load(boolean forceLoad);
}
