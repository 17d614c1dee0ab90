/*
 * Identifies a request that sets the status of one message, sent under the API name
 * "updateMessageStatus" with a session. The message id and the Message.Status value are written to
 * a Parcel after the superclass state and read back in the same order. Both take part in equals
 * and hashCode alongside the superclass fields. It extends RequestId directly, so unlike the get
 * request it carries no cache flag.
 */
package com.valrenex.tokknox.messaging.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.model.Session;

public class UpdateMessageRequestId extends RequestId {

    public static final Parcelable.Creator<UpdateMessageRequestId> CREATOR = new Parcelable.Creator<UpdateMessageRequestId>() {
        @Override
        public UpdateMessageRequestId createFromParcel(Parcel in) {
            return new UpdateMessageRequestId(in);
        }

        @Override
        public UpdateMessageRequestId[] newArray(int size) {
            return new UpdateMessageRequestId[size];
        }
    };

    private final String messageId;
    private final Message.Status status;

    public UpdateMessageRequestId(@NonNull Session session, @NonNull String messageId, @NonNull Message.Status status) {
        super("updateMessageStatus", session);
        this.messageId = messageId;
        this.status = status;
    }

    protected UpdateMessageRequestId(Parcel in) {
        super(in);
        this.messageId = in.readString();
        // Status is itself Parcelable, so its class loader is needed to rebuild it, and this read
        // must follow the string read to match the order in writeToParcel.
        this.status = in.readParcelable(Message.Status.class.getClassLoader());
    }

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(messageId);
        dest.writeParcelable(status, flags);
    }

    @Override
    public boolean equals(Object o) {
        boolean areEqual;
        if (this == o) {
            areEqual = true;
        }
        else if ((o == null) || !getClass().equals(o.getClass())) {
            areEqual = false;
        }
        else {
            final UpdateMessageRequestId lhs = (UpdateMessageRequestId) o;
            areEqual = messageId.equals(lhs.messageId);
            if (areEqual) {
                // Status may come back as null after unparcelling, so a null status matches only
                // another null status.
                areEqual = (status == null) ? (lhs.status == null) : status.equals(lhs.status);
                if (areEqual) {
                    areEqual = super.equals(o);
                }
            }
        }
        return areEqual;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = (31 * hash) + messageId.hashCode();
        // A null status adds 0, which keeps hashing safe for the same case that equals allows.
        hash = (31 * hash) + ((status != null) ? status.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // When a status is present, the text joins getApiName() and the message id with an
        // underscore, and the status value itself does not appear; without a status it falls back
        // to the superclass text.
        return ((status != null) ? String.format("%s_%s", getApiName(), messageId) : super.toString());
    }
}
