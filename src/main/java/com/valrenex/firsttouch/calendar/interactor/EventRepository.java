/*
 * Declares event access for a session: reading by id from cache or server, adding and updating.
 * Each call returns a request id that callers match against objects posted by getEventSource.
 */
package com.valrenex.firsttouch.calendar.interactor;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.interactor.request.AddEventRequestId;
import com.valrenex.firsttouch.calendar.interactor.request.GetEventRequestId;
import com.valrenex.firsttouch.calendar.interactor.request.UpdateEventRequestId;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observable;

public interface EventRepository {

    @NonNull
    Observable getEventSource();

    /**
     * fromCache selects the cache step or the server step of a read.
     */
    @NonNull
    GetEventRequestId get(@NonNull Session session, @NonNull String eventId, boolean fromCache);

    @NonNull
    AddEventRequestId add(@NonNull Session session, @NonNull Event event);

    @NonNull
    UpdateEventRequestId update(@NonNull Session session, @NonNull Event event);
}
