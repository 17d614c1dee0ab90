/*
 * Loads the calendar list through a RoboSpice manager bound to CalendarApiService, either from the
 * cache alone or from the network. It reports the outcome through the base class's notify methods.
 * Callers must start the source with a context before loading and stop it afterwards. All loads
 * share one cache key and one listener, so a network load refreshes the entry that a later
 * cache-only load reads.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.calendar.model.BaseCalendarsSource;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.GetCalendarsRequest;
import com.valrenex.tokknox.users.model.Session;

import java.util.concurrent.ExecutionException;

public class SpiceCalendarsSource extends BaseCalendarsSource {
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    /**
     * Maximum age for cache-only loads. Other values can only be set through
     * setCacheExpiryDuration, which checks them.
     */
    private long cacheExpiry = 1000 * 60 * 15; // 15 Minutes

    public void start(Context context) {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    /**
     * Accepts any positive duration plus the library's special values 0 and -1. For example, -2
     * throws IllegalArgumentException and leaves the old value in place.
     */
    public void setCacheExpiryDuration(long milliseconds) {
        if (milliseconds > 0 || 0 == milliseconds || -1 == milliseconds) {
            cacheExpiry = milliseconds;
        } else {
            throw new IllegalArgumentException("Argument out of range");
        }
    }

    @Override
    public void load() {
        load(false);
    }

    @Override
    public void load(boolean fromCache) {
        if (fromCache) {
            spiceMgr.getFromCache(CalendarsList.class, GetCalendarsRequest.createCacheKey(), cacheExpiry,
                    calReqListener);
        } else {
            // A cache duration of -1 means the cached copy is always treated as expired
            CachedSpiceRequest<CalendarsList> req = new CachedSpiceRequest<CalendarsList>(new GetCalendarsRequest(
                    Session.getCurrent()), GetCalendarsRequest.createCacheKey(), -1L);

            spiceMgr.execute(req, calReqListener);
        }
    }

    /**
     * Blocks on the returned future until the removal finishes. An interruption or failure is only
     * printed and is not rethrown.
     */
    public void clearCalendarsCache() {
        try {
            spiceMgr.removeDataFromCache(CalendarsList.class, GetCalendarsRequest.createCacheKey()).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

    }

    private RequestListener<CalendarsList> calReqListener = new RequestListener<CalendarsList>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            notifyCalendarsFailedToLoad(spiceException);
        }

        @Override
        public void onRequestSuccess(CalendarsList result) {
            // A null success means a cache lookup found no usable copy, so it is reported as "not
            // in cache" rather than as a failure.
            if (result == null) {
                notifyCalendarsNotInCache();
            } else {
                notifyCalendarsLoaded(result);
            }
        }
    };

}
