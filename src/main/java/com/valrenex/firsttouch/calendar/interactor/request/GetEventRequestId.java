/*
 * Identifies a "getEventsById" request for one event id, with the fromCache flag from
 * CachingRequestId marking the cache or server step. The event id is parcelled after the
 * superclass fields and joins equals and hashCode, so requests for different events never match.
 * EventLoader reads the id back with getEventId to issue the follow-up server request.
 */
package com.valrenex.firsttouch.calendar.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;

public class GetEventRequestId extends CachingRequestId {

    public static final Parcelable.Creator<GetEventRequestId> CREATOR = new Parcelable.Creator<GetEventRequestId>() {
        @Override
        public GetEventRequestId createFromParcel(Parcel in) {
            return new GetEventRequestId(in);
        }

        @Override
        public GetEventRequestId[] newArray(int size) {
            return new GetEventRequestId[size];
        }
    };

    private final String eventId;

    public GetEventRequestId(@NonNull Session session, @NonNull String eventId, boolean fromCache) {
        super("getEventsById", session, fromCache);
        this.eventId = eventId;
    }

    protected GetEventRequestId(Parcel in) {
        super(in);
        // Reads after super(in) because writeToParcel writes the event id after the superclass
        // fields.
        eventId = in.readString();
    }

    @NonNull
    public String getEventId() {
        return eventId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(eventId);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GetEventRequestId && eventId.equals(((GetEventRequestId) o).eventId) && super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        return 31 * result + eventId.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the event id; the session and cache flag are left out.
        return eventId;
    }
}
