/*
 * Identifies one RSVP reply request by the base RequestId data, built from a fixed
 * "ReplyEventInvite" label and the session, plus the event id. It is Parcelable so it can be kept
 * in a Bundle. Equality and hash add the event id to the base class comparison, so otherwise equal
 * requests for different events differ.
 */
package com.valrenex.firsttouch.calendar.rsvpreply.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

public class SendRsvpReplyRequestId extends RequestId {
    /**
     * Android uses this to rebuild instances from a Parcel via the protected Parcel constructor.
     */
    public static final Parcelable.Creator<SendRsvpReplyRequestId> CREATOR = new Parcelable.Creator<SendRsvpReplyRequestId>() {
        @Override
        public SendRsvpReplyRequestId createFromParcel(Parcel in) {
            return new SendRsvpReplyRequestId(in);
        }

        @Override
        public SendRsvpReplyRequestId[] newArray(int size) {
            return new SendRsvpReplyRequestId[size];
        }
    };

    private final String eventId;

    public SendRsvpReplyRequestId(@NonNull Session session, @NonNull String eventId) {
        super("ReplyEventInvite", session);

        this.eventId = eventId;
    }

    /**
     * The read order must mirror writeToParcel: base fields first, then the event id.
     */
    protected SendRsvpReplyRequestId(Parcel in) {
        super(in);
        this.eventId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(eventId);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        }
        else if (o instanceof SendRsvpReplyRequestId) {
            SendRsvpReplyRequestId that = (SendRsvpReplyRequestId) o;

            // Base equality is consulted only when the event ids match.
            if (this.eventId.equals(that.eventId)) {
                result = super.equals(o);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // This combines with the base hash in the usual 31-multiplier way, so ids that are equal
        // under equals hash alike.
        result = 31 * result + this.eventId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Example: username "user@host" with event "e1" gives "ReplyEventInvite_user_at_host_e1".
        return String.format(
                "%s_%s_%s",
                "ReplyEventInvite",
                getUsername().replace("@", "_at_"),
                this.eventId
        );
    }
}
