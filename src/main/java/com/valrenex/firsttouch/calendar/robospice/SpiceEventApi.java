/*
 * Sends add, get, update and RSVP-reply calls for events through a RoboSpice SpiceManager bound to
 * CalendarApiService, and keeps the ids of requests it has started in one shared list. Each public
 * call builds a request id and does nothing more if an equal id is already listed. Otherwise it
 * records the id and executes the request with a listener bound to that id. The list survives
 * recreation through the saved-instance Bundle, and onStart walks it to attach new listeners to
 * requests still pending. forgetRequestId removes an id so an equal call can run again.
 */
package com.valrenex.firsttouch.calendar.robospice;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.valrenex.firsttouch.calendar.interactor.EventRepository;
import com.valrenex.firsttouch.calendar.interactor.request.AddEventRequestId;
import com.valrenex.firsttouch.calendar.interactor.request.GetEventRequestId;
import com.valrenex.firsttouch.calendar.interactor.request.UpdateEventRequestId;
import com.valrenex.firsttouch.calendar.model.Attendee;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.robospice.request.AddEventRequest;
import com.valrenex.firsttouch.calendar.robospice.request.GetEventRequest;
import com.valrenex.firsttouch.calendar.robospice.request.ReplyRsvpRequest;
import com.valrenex.firsttouch.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.firsttouch.calendar.rsvpreply.RsvpReplySender;
import com.valrenex.firsttouch.calendar.rsvpreply.request.SendRsvpReplyRequestId;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.robospice.BaseSpiceApi;
import com.valrenex.tokknox.robospice.request.BaseRequestListener;
import com.valrenex.tokknox.robospice.request.CachingRequestListener;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringList;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice supplies one instance per Context, so every injection point within that Context shares
 * the same pending-id list.
 */
@ContextSingleton
public class SpiceEventApi
        extends BaseSpiceApi
        implements EventRepository, RsvpReplySender {
    /**
     * Bundle key under which the pending ids are saved and restored; both onCreate and
     * onSaveInstanceState use it.
     */
    private static final String STATE_KEY_PARCELABLE_CACHE_KEYS = "SpiceEventApi.parcelableKeys";

    /**
     * Holds mixed id types (add, get, update and RSVP); onStart sorts them back out with
     * instanceof.
     */
    private ArrayList<Parcelable> parcelableKeys;

    public SpiceEventApi() {
        super(new SpiceManager(CalendarApiService.class), new ApiEventsSource());
    }

    @Override
    public void forgetRequestId(@NonNull RequestId requestId) {
        if (parcelableKeys != null) {
            parcelableKeys.remove(requestId);
        }
    }

    @Override
    protected void onCreate(Context context, Bundle savedInstanceState) {
        // With no saved state the list stays null. A Bundle without the key also yields null, and
        // the request methods then create the list on demand.
        if (savedInstanceState != null) {
            parcelableKeys = savedInstanceState.getParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An empty or null list is not written, so the next onCreate restores null instead of an
        // empty list.
        if (parcelableKeys != null && !parcelableKeys.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS, parcelableKeys);
        }
    }

    @Override
    protected void onStart(@NonNull Context context) {
        super.onStart(context);

        SpiceManager spiceMgr = getSpiceManager();

        // addListenerIfPending attaches only while the matching request is still in progress. The
        // result class passed must match the one used at execute time: StringList for add and
        // String for the rest.
        if (parcelableKeys != null) {
            for (Parcelable key : parcelableKeys) {
                if (key instanceof AddEventRequestId) {
                    spiceMgr.addListenerIfPending(StringList.class, key,
                            new AddEventRequestListener(this, (AddEventRequestId) key));
                } else if (key instanceof GetEventRequestId) {
                    spiceMgr.addListenerIfPending(String.class, key,
                            new GetEventRequestListener(this, (GetEventRequestId) key));
                } else if (key instanceof UpdateEventRequestId) {
                    spiceMgr.addListenerIfPending(String.class, key,
                            new UpdateEventRequestListener(this, (UpdateEventRequestId) key));
                } else if (key instanceof SendRsvpReplyRequestId) {
                    spiceMgr.addListenerIfPending(String.class, key,
                            new SendRsvpReplyRequestListener(this, (SendRsvpReplyRequestId) key));
                }
            }
        }
    }

    /**
     * @return Source of API events
     */
    @Override
    @NonNull
    public Observable getEventSource() {
        // Exposes the events source handed to the base class in the constructor.
        return getEventsSource();
    }

    @Override
    @NonNull
    public AddEventRequestId add(@NonNull Session session, @NonNull Event event) {
        // A calendar id in the event is required
        String calendarId = event.getCalendarId();
        // A null or blank id such as "  " is rejected before anything is recorded or sent.
        if (calendarId == null || StringUtils.isBlank(calendarId)) {
            throw new IllegalArgumentException("Cannot obtain calendar Id from event");
        }

        AddEventRequestId requestId = new AddEventRequestId(session, event);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        // Equality of AddEventRequestId decides whether this is a repeat. A repeat returns the
        // existing id, and its result arrives through the listener attached earlier.
        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            SpiceManager spiceMgr = getSpiceManager();
            spiceMgr.execute(new AddEventRequest(session, event),
                    requestId, DurationInMillis.ALWAYS_EXPIRED,
                    new AddEventRequestListener(this, requestId));
        }

        return requestId;
    }

    @Override
    @NonNull
    public GetEventRequestId get(@NonNull Session session, @NonNull String eventId, boolean fromCache) {
        GetEventRequestId requestId = new GetEventRequestId(session, eventId, fromCache);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            SpiceManager spiceMgr = getSpiceManager();
            GetEventRequestListener listener = new GetEventRequestListener(this, requestId);

            // A cached read returns whatever String is stored regardless of age. A fresh read
            // always goes to the network.
            if (fromCache) {
                spiceMgr.getFromCache(String.class, requestId,
                        DurationInMillis.ALWAYS_RETURNED, listener);
            } else {
                spiceMgr.execute(new GetEventRequest(session, eventId),
                        requestId, DurationInMillis.ALWAYS_EXPIRED, listener);
            }
        }

        return requestId;
    }

    @Override
    @NonNull
    public UpdateEventRequestId update(@NonNull Session session, @NonNull Event event) {
        // Only null is rejected here, and the non-null id is then passed explicitly to
        // UpdateEventRequest.
        if (event.getCalendarId() == null) {
            throw new IllegalArgumentException("Missing calendar ID from event");
        }

        UpdateEventRequestId requestId = new UpdateEventRequestId(session, event);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            getSpiceManager().execute(new UpdateEventRequest(session, event.getCalendarId(), event),
                    requestId, DurationInMillis.ALWAYS_EXPIRED,
                    new UpdateEventRequestListener(this, requestId));
        }

        return requestId;
    }

    @Override
    @NonNull
    public SendRsvpReplyRequestId send(@NonNull Session session, @NonNull String eventId, @NonNull Attendee reply) {
        // The id is built from the session and event id only, without the reply, so the reply's
        // contents do not affect duplicate detection.
        SendRsvpReplyRequestId requestId = new SendRsvpReplyRequestId(session, eventId);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            getSpiceManager().execute(new ReplyRsvpRequest(session, eventId, reply),
                    requestId, DurationInMillis.ALWAYS_EXPIRED,
                    new SendRsvpReplyRequestListener(this, requestId));
        }

        return requestId;
    }

    /**
     * Add results come back as a StringList, while get, update and RSVP results are plain Strings.
     */
    private static class AddEventRequestListener
            extends BaseRequestListener<StringList> {
        public AddEventRequestListener(@NonNull SpiceEventApi eventApi, @NonNull AddEventRequestId requestId) {
            super(StringList.class, eventApi, requestId);
        }
    }

    /**
     * This is the only listener here built on CachingRequestListener, so only reads of an event
     * use the caching listener; writes use BaseRequestListener.
     */
    private static class GetEventRequestListener
            extends CachingRequestListener<String> {
        public GetEventRequestListener(@NonNull SpiceEventApi api, @NonNull GetEventRequestId requestId) {
            super(String.class, api, requestId);
        }
    }

    private static class UpdateEventRequestListener
            extends BaseRequestListener<String> {
        public UpdateEventRequestListener(@NonNull SpiceEventApi eventApi, @NonNull UpdateEventRequestId requestId) {
            super(String.class, eventApi, requestId);
        }
    }

    private static class SendRsvpReplyRequestListener
            extends BaseRequestListener<String> {
        public SendRsvpReplyRequestListener(@NonNull SpiceEventApi eventApi, @NonNull SendRsvpReplyRequestId requestId) {
            super(String.class, eventApi, requestId);
        }
    }
}
