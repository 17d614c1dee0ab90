/*
 * Identifies an add-event request, named "addIcalEvent", by its session data from RequestId plus
 * the event's iCalendar text taken at construction. The text is written to a Parcel after the
 * superclass fields and read back in the same order. It takes part in equals and hashCode, so two
 * ids are equal only when the superclass fields compare equal and the iCalendar text matches.
 */
package com.valrenex.firsttouch.calendar.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

public class AddEventRequestId extends RequestId {

    public static final Parcelable.Creator<AddEventRequestId> CREATOR = new Parcelable.Creator<AddEventRequestId>() {
        @Override
        public AddEventRequestId createFromParcel(Parcel in) {
            return new AddEventRequestId(in);
        }

        @Override
        public AddEventRequestId[] newArray(int size) {
            return new AddEventRequestId[size];
        }
    };

    private final String iCalendar;

    public AddEventRequestId(@NonNull Session session, @NonNull Event event) {
        super("addIcalEvent", session);
        this.iCalendar = event.getICalMessage();
    }

    protected AddEventRequestId(Parcel in) {
        super(in);
        // Must run after super(in), mirroring writeToParcel, or the string would be read from the
        // wrong position.
        iCalendar = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(iCalendar);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AddEventRequestId && iCalendar.equals(((AddEventRequestId) o).iCalendar) && super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        return 31 * result + iCalendar.hashCode();
    }
}
