/*
 * Loads events for a set of calendars over a time range, or a single event by id, through a
 * RoboSpice manager bound to CalendarApiService. A range load sends one request per calendar, each
 * with its own cache key. A single listener gathers all the answers, merges them, sorts them by
 * start time and reports once through the base class. A single-event load uses the event id as its
 * cache key and a listener that separates not-found from other failures. start must be called with
 * a context before any load, and stop when done.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.calendar.model.BaseEventsSource;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.GetCalendarEventsRequest;
import com.valrenex.tokknox.calendar.robospice.request.GetEventRequest;
import com.valrenex.tokknox.robospice.TokKnoxApiException;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class SpiceEventsSource extends BaseEventsSource {
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    /**
     * Default maximum age for cache-only loads. 0 is RoboSpice's always-returned duration, so a
     * cached copy is used whatever its age.
     */
    private long cacheExpiry = 0; // ms

    public void start(Context context) {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    /**
     * Same rule as in the calendars source: positive values, 0 and -1 are kept, and anything else,
     * such as -5, throws.
     */
    public void setCacheExpiryDuration(long milliseconds) {
        if (milliseconds > 0 || 0 == milliseconds || -1 == milliseconds) {
            cacheExpiry = milliseconds;
        } else {
            throw new IllegalArgumentException("Argument out of range");
        }

    }

    @Override
    public void load(Set<String> calendarIds, DateTime startTime, DateTime endTime, int sortOrder) {
        this.load(calendarIds, startTime, endTime, sortOrder, false);
    }

    @Override
    public void load(Set<String> calendarIds, DateTime startTime, DateTime endTime, int sortOrder, boolean fromCache) {
        // All four checks run before any request is sent, so invalid input never starts a partial
        // load. An endTime equal to startTime is rejected as well.
        if (calendarIds == null || calendarIds.size() == 0) {
            throw new IllegalArgumentException("Must supply the IDs of the set of the calendars");
        }
        if (startTime == null) {
            throw new IllegalArgumentException("Must supply the start time");
        }
        if (endTime == null) {
            throw new IllegalArgumentException("Must supply the end time");
        }
        if (endTime.isAfter(startTime) == false) {
            throw new IllegalArgumentException("End time must be after start time");
        }

        // for each calendar ID, we need to fetch and that is a separate request
        RequestListener<EventsList> reqListener = new EventsRequestListener(calendarIds, startTime, endTime, sortOrder);

        // One listener is shared by every request of this call. Its countdown starts at the number
        // of calendars, so it reports only after each calendar has answered once.
        for (String calId : calendarIds) {
            // The key combines the calendar id with the start and end dates printed in compact
            // yyyyMMdd form. The time of day is not part of the key, so ranges that begin and end
            // on the same days share a cache entry.
            String cacheKey =
                String.format("%s_%s_%s", calId, ISODateTimeFormat.basicDate().print(startTime),
                        ISODateTimeFormat.basicDate().print(endTime));

            if (fromCache) {
                spiceMgr.getFromCache(EventsList.class, cacheKey, cacheExpiry, reqListener);
            } else {
                // The network request stores its result under the same key, which is the entry a
                // later fromCache load reads.
                CachedSpiceRequest<EventsList> req =
                    new CachedSpiceRequest<EventsList>(new GetCalendarEventsRequest(calId, startTime, endTime),
                            cacheKey, -1L);
                req.setAcceptingDirtyCache(true);
                spiceMgr.execute(req, reqListener);
            }
        }
    }

    @Override
    public void load(String eventId) {
        load(eventId, false);
    }

    @Override
    public void load(String eventId, boolean fromCache) {
        // Only null is rejected; an empty id is passed on to the request unchanged.
        if (eventId == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        } else {
            if (fromCache) {
                spiceMgr.getFromCache(EventImpl.class, eventId, cacheExpiry, new EventRequestListener(eventId));
            } else {
                // The event id doubles as the cache key, linking this network result to cache-only
                // lookups of the same event.
                CachedSpiceRequest<EventImpl> req =
                    new CachedSpiceRequest<EventImpl>(new GetEventRequest(eventId), eventId,
                            -1L);
                req.setAcceptingDirtyCache(true);
                spiceMgr.execute(req, new EventRequestListener(eventId));
            }
        }
    }

    @Override
    public void getLastUpdated() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Collects the per-calendar answers of one range load. allEvents starts as null and is created
     * from the first non-null result. awaiting counts down once per callback, whether it is a
     * success or a failure.
     */
    private class EventsRequestListener implements RequestListener<EventsList> {
        private EventsList allEvents; // All results from all requests
        private DateTime start;
        private DateTime end;
        private Set<String> calendarIds;
        private int sortOrder;

        private int awaiting; // Number of requests needed to be finished

        public EventsRequestListener(Set<String> calendarIds, DateTime startTime, DateTime endTime, int sortOrder) {
            start = startTime;
            end = endTime;
            this.calendarIds = calendarIds;
            this.sortOrder = sortOrder;

            awaiting = calendarIds.size();
        }

        /**
         * A failure still counts as an answer, so one failing calendar does not block the others.
         * For example, with three calendars where one fails, the third callback brings awaiting to
         * 0 and the two successful lists are reported.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            awaiting--;

            // We do not make a distinction between cache miss and failure
            if (awaiting == 0) {
                // Send what we have if we had something
                notifyResult();
            }
        }

        @Override
        public void onRequestSuccess(EventsList result) {
            // A null result, as from a cache miss, adds nothing to the list but still counts down.
            if (result != null) {
                // Join
                if (allEvents == null) {
                    allEvents = new EventsList(result);
                } else {
                    allEvents.addAll(result);
                }
            }
            awaiting--;

            if (awaiting == 0) {
                notifyResult();
            }
        }

        private void notifyResult() {
            // When every calendar failed or returned nothing, an empty list is reported as loaded
            // rather than as a failure.
            if (allEvents == null || allEvents.size() == 0) {
                notifyEventsLoaded(new EventsList(0), calendarIds, start, end);
            } else {
                // we need to sort them if more than 1 result
                if (allEvents.size() > 1) {
                    // Sorting happens once, on the merged list, so events from different calendars
                    // interleave by start time.
                    Collections.sort(allEvents, new Comparator<EventImpl>() {
                        @Override
                        public int compare(EventImpl lhs, EventImpl rhs) {
                            Calendar lhsCal = lhs.getStartTime();
                            Calendar rhsCal = rhs.getStartTime();

                            // Only ORDER_ASCENDING is ascending, anything else descending
                            if (EventsSource.ORDER_ASCENDING == sortOrder) {
                                return lhsCal.compareTo(rhsCal);
                            } else {
                                return rhsCal.compareTo(lhsCal);
                            }
                        }
                    });
                }
                notifyEventsLoaded(allEvents, calendarIds, start, end);
            }

        }

    }

    /**
     * Handles the answer for one event id, keeping the id so it can be passed to the not-found and
     * failed callbacks.
     */
    private class EventRequestListener implements RequestListener<EventImpl> {
        private String eventId;

        public EventRequestListener(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();

                Throwable cause = spiceException.getCause();
                // Only a server error whose message matches "Event Lookup  error", ignoring case
                // and with the double space, counts as not found. Other failures are reported as
                // failures.
                if (cause != null && cause instanceof TokKnoxApiException) {
                    TokKnoxApiException te = (TokKnoxApiException) cause;
                    if (StringUtils.equalsIgnoreCase("Event Lookup  error", te.getErrorMessage())) {
                        // Event does not exist
                        notifyEventNotFound(eventId);
                        return;
                    }
                }
            }
            // Reached for a null exception, for a cause that is not a TokKnoxApiException, or for
            // any other error message.
            notifyEventFailedToLoad(eventId, spiceException);
        }

        @Override
        public void onRequestSuccess(EventImpl result) {
            // A null result means a cache-only lookup found nothing usable, and it is reported as
            // "not in cache".
            if (result == null) {
                notifyEventNotInCache(eventId);
            } else {
                notifyEventLoaded(result);
            }
        }

    }
}
