/*
 * Fetches the user's calendar list through a RoboSpice SpiceManager bound to CalendarApiService
 * and reports results through a CachingRequestListener tied to each request id. The ids of
 * requests it has started are kept in a list, so an equal request is not started twice.
 * forgetRequestId takes an id out of that list so the same call can run again.
 */
package com.valrenex.firsttouch.calendar.robospice;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.valrenex.firsttouch.calendar.interactor.CalendarRepository;
import com.valrenex.firsttouch.calendar.interactor.request.GetCalendarsRequestId;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.GetCalendarsRequest;
import com.valrenex.tokknox.robospice.BaseSpiceApi;
import com.valrenex.tokknox.robospice.request.CachingRequestListener;
import com.valrenex.tokknox.users.model.Session;

import java.util.ArrayList;

public class SpiceCalendarApi
        extends BaseSpiceApi
        implements CalendarRepository {
    /**
     * Created lazily on the first call; it holds the ids of requests started and not yet
     * forgotten.
     */
    private ArrayList<Parcelable> parcelableKeys;

    public SpiceCalendarApi() {
        super(new SpiceManager(CalendarApiService.class), new ApiEventsSource());
    }

    @Override
    public void forgetRequestId(@NonNull RequestId requestId) {
        // Before any request has started the list is null, and forgetting an id is then a no-op.
        if (parcelableKeys != null) {
            parcelableKeys.remove(requestId);
        }
    }

    @Override
    @NonNull
    public GetCalendarsRequestId getCalendars(@NonNull Session session, boolean fromCache) {
        GetCalendarsRequestId requestId = new GetCalendarsRequestId(session, fromCache);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        // Duplicate detection depends on the equals of GetCalendarsRequestId. A repeat call with
        // an equal id still returns that id but starts nothing new.
        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            SpiceManager spiceMgr = getSpiceManager();
            GetCalendarsRequestListener listener = new GetCalendarsRequestListener(this, requestId);

            // ALWAYS_RETURNED serves any cached list regardless of age. ALWAYS_EXPIRED skips the
            // cache and runs the network request, whose result the caching listener can then
            // store.
            if (fromCache) {
                spiceMgr.getFromCache(CalendarsList.class, requestId, DurationInMillis.ALWAYS_RETURNED, listener);
            } else {
                spiceMgr.execute(new GetCalendarsRequest(session), requestId, DurationInMillis.ALWAYS_EXPIRED, listener);
            }
        }

        return requestId;
    }

    private static class GetCalendarsRequestListener
            extends CachingRequestListener<CalendarsList> {
        public GetCalendarsRequestListener(@NonNull SpiceCalendarApi calApi, @NonNull GetCalendarsRequestId requestId) {
            super(CalendarsList.class, calApi, requestId);
        }
    }
}
