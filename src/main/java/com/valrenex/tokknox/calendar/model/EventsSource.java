/*
 * Contract for loading events asynchronously, either for a set of calendars over a time range or
 * one event by id. Results come only through EventsSourceListener callbacks, which
 * BaseEventsSource dispatches, so every load and getLastUpdated method returns void.
 */
package com.valrenex.tokknox.calendar.model;

import com.valrenex.tokknox.calendar.robospice.model.EventsList;

import java.util.Set;

import org.joda.time.DateTime;

public interface EventsSource {

    /**
     * Valid values for the onlineSortOrder argument of the range load methods.
     */
    public static final int ORDER_ASCENDING = 1;
    public static final int ORDER_DESCENDING = 2;

    /**
     * No-op adapter, so a listener overrides only the callbacks it needs.
     */
    public static class SimpleEventsSourceListener implements EventsSourceListener {

        @Override
        public void onEventsLoaded(EventsSource source, EventsList events, Set<String> calendars,
                                   DateTime startTime, DateTime endTime) {
            //Do nothing
        }

        @Override
        public void onEventLoaded(EventsSource source, EventImpl event) {
            //Do nothing
        }

        @Override
        public void onEventNotFound(EventsSource source, String eventId) {
            //Do nothing
        }

        @Override
        public void onEventFailedToLoad(EventsSource source, String eventId, Exception e) {
            //Do nothing
        }

        @Override
        public void onEventNotFoundInCache(EventsSource source, String eventId) {
            //Do nothing
        }

        @Override
        public void onLastUpdatedKnown(EventsSource source, DateTime lastUpdated) {
            //Do nothing
        }


    }

    public static interface EventsSourceListener {
        /**
         * Receives the loaded events together with the requested calendars and time range.
         */
        void onEventsLoaded(EventsSource source, EventsList events, Set<String> calendars,
                            DateTime startTime, DateTime endTime);

        void onEventLoaded(EventsSource source, EventImpl event);
        void onEventNotFound(EventsSource source, String eventId);
        void onEventFailedToLoad(EventsSource source, String eventId, Exception e);
        void onEventNotFoundInCache(EventsSource source, String eventId);

        void onLastUpdatedKnown(EventsSource source, DateTime lastUpdated);
    }

    void addListener(EventsSourceListener l);
    void removeListener(EventsSourceListener l);

    /**
     * The range load comes in two forms, with and without the forceUpdate flag; the sort order
     * takes ORDER_ASCENDING or ORDER_DESCENDING.
     */
    void load(Set<String> calendars, DateTime from, DateTime until, int onlineSortOrder);
    void load(Set<String> calendars, DateTime from, DateTime until, int onlineSortOrder, boolean forceUpdate);

    /**
     * Loads a single event by id; the outcome arrives as onEventLoaded, onEventNotFound,
     * onEventFailedToLoad or onEventNotFoundInCache.
     */
    void load(String id);
    void load(String id, boolean forceUpdate);

    /**
     * Returns nothing; the time is delivered later through onLastUpdatedKnown.
     */
    void getLastUpdated();
}
