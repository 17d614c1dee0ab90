/*
 * Identifies an update-event request, named "updateEvent", by its session data from RequestId plus
 * the event's iCalendar text captured when the id is built. Later changes to the Event do not
 * alter the stored text. The text is parcelled after the superclass fields and joins equals and
 * hashCode, so ids match only when the superclass fields compare equal and the iCalendar text is
 * identical.
 */
package com.valrenex.firsttouch.calendar.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

public class UpdateEventRequestId extends RequestId {

    public static final Parcelable.Creator<UpdateEventRequestId> CREATOR = new Parcelable.Creator<UpdateEventRequestId>() {
        @Override
        public UpdateEventRequestId createFromParcel(Parcel in) {
            return new UpdateEventRequestId(in);
        }

        @Override
        public UpdateEventRequestId[] newArray(int size) {
            return new UpdateEventRequestId[size];
        }
    };

    private final String iCalendar;

    public UpdateEventRequestId(@NonNull Session session, @NonNull Event event) {
        super("updateEvent", session);
        this.iCalendar = event.getICalMessage();
    }

    protected UpdateEventRequestId(Parcel in) {
        super(in);
        // Reads in the same order writeToParcel writes: superclass fields first, then the
        // iCalendar text.
        iCalendar = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(iCalendar);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof UpdateEventRequestId && iCalendar.equals(((UpdateEventRequestId) o).iCalendar) && super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        return 31 * result + iCalendar.hashCode();
    }
}
