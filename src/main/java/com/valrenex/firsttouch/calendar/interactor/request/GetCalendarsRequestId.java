/*
 * Identifies a "getCalendars" request for a session, with a fromCache flag that marks it as the
 * cache step or the server step. It adds no fields, so parceling, equality and the isFromCache
 * value all come from CachingRequestId. CalendarsLoader relies on that equality to match
 * repository events to its pending request.
 */
package com.valrenex.firsttouch.calendar.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;

public class GetCalendarsRequestId extends CachingRequestId {

    public static final Parcelable.Creator<GetCalendarsRequestId> CREATOR = new Parcelable.Creator<GetCalendarsRequestId>() {
        @Override
        public GetCalendarsRequestId createFromParcel(Parcel in) {
            return new GetCalendarsRequestId(in);
        }

        @Override
        public GetCalendarsRequestId[] newArray(int size) {
            return new GetCalendarsRequestId[size];
        }
    };

    public GetCalendarsRequestId(@NonNull Session session, boolean fromCache) {
        super("getCalendars", session, fromCache);
    }

    protected GetCalendarsRequestId(Parcel in) {
        super(in);
    }
}
