/*
 * Identifies a request for one message by its id, built on CachingRequestId with the API name
 * "getMessageByMessageId", a session and a flag for reading from the cache. The message id travels
 * through a Parcel after the superclass state, and it takes part in equals and hashCode. Two ids
 * for different messages therefore never compare equal, even when every superclass field matches.
 */
package com.valrenex.tokknox.messaging.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;

public class GetMessageRequestId extends CachingRequestId {

    public static final Parcelable.Creator<GetMessageRequestId> CREATOR = new Parcelable.Creator<GetMessageRequestId>() {
        @Override
        public GetMessageRequestId createFromParcel(Parcel in) {
            return new GetMessageRequestId(in);
        }

        @Override
        public GetMessageRequestId[] newArray(int size) {
            return new GetMessageRequestId[size];
        }
    };

    private final String messageId;

    public GetMessageRequestId(@NonNull Session session, @NonNull String messageId, boolean fromCache) {
        super("getMessageByMessageId", session, fromCache);
        this.messageId = messageId;
    }

    /**
     * Reads in the same order writeToParcel writes: superclass fields first, then the message id.
     */
    protected GetMessageRequestId(Parcel in) {
        super(in);
        this.messageId = in.readString();
    }

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(messageId);
    }

    @Override
    public boolean equals(Object o) {
        boolean areEqual;
        if (this == o) {
            areEqual = true;
        }
        else if ((o == null) || !(o instanceof GetMessageRequestId)) {
            areEqual = false;
        }
        else {
            // The message id is compared before super.equals, so a mismatch returns false without
            // running the superclass check.
            final GetMessageRequestId lhs = (GetMessageRequestId)o;
            areEqual = messageId.equals(lhs.messageId);
            if (areEqual) {
                areEqual = super.equals(o);
            }
        }
        return areEqual;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Folds the message id into the superclass hash with the usual 31 multiplier, which keeps
        // hashCode consistent with equals.
        hash = (31 * hash) + messageId.hashCode();
        return hash;
    }
}
