/*
 * Declares calendar loading as an asynchronous call: getCalendars returns a request id, and
 * callers such as CalendarsLoader match that id against objects posted by getEventsSource.
 */
package com.valrenex.firsttouch.calendar.interactor;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.interactor.request.GetCalendarsRequestId;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observable;

public interface CalendarRepository {

    @NonNull
    Observable getEventsSource();

    @NonNull
    GetCalendarsRequestId getCalendars(@NonNull Session session, boolean fromCache);

}
