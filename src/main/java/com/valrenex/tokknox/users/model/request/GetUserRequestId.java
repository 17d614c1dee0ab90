/*
 * Identifies a lookup of one user, either by user id or by email, built on the caching request
 * base with the API name "getUserInfo". Each static factory sets one of the two targets and passes
 * null for the other. The base class's fields are written and read first, then the id and then the
 * email, so the subclass must follow super in both directions. equals and hashCode combine the
 * base class's result with the targets, comparing ids exactly and emails ignoring case.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

public class GetUserRequestId extends CachingRequestId {
    private final String targetId;
    private final String targetEmail;

    public static GetUserRequestId newByUserId(@NonNull Session session, @NonNull String userId, boolean fromCache) {
        return new GetUserRequestId(session, userId, null, fromCache);
    }

    public static GetUserRequestId newByEmail(@NonNull Session session, @NonNull String email, boolean fromCache) {
        return new GetUserRequestId(session, null, email, fromCache);
    }

    /**
     * Private so that callers go through newByUserId or newByEmail.
     */
    private GetUserRequestId(@NonNull Session session, String targetId, String targetEmail, boolean fromCache) {
        super("getUserInfo", session, fromCache);

        this.targetId = targetId;
        this.targetEmail = targetEmail;
    }

    private GetUserRequestId(Parcel in) {
        // The base fields must be read before the subclass fields because writeToParcel writes
        // super first.
        super(in);

        targetId = in.readString();
        targetEmail = in.readString();
    }

    @Nullable
    public String getTargetId() {
        return targetId;
    }

    @Nullable
    public String getTargetEmail() {
        return targetEmail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(targetId);
        dest.writeString(targetEmail);
    }

    public static final Creator<GetUserRequestId> CREATOR = new Creator<GetUserRequestId>() {
        @Override
        public GetUserRequestId createFromParcel(Parcel in) {
            return new GetUserRequestId(in);
        }

        @Override
        public GetUserRequestId[] newArray(int size) {
            return new GetUserRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        if (!result && (result = o instanceof GetUserRequestId)) {
            GetUserRequestId lhs = (GetUserRequestId) o;
            // The target id must match exactly, while the email matches ignoring case; a null on
            // one side equals only a null on the other.
            result = (this.targetId == null ? lhs.targetId == null : this.targetId.equals(lhs.targetId)) &&
                    (this.targetEmail == null ? lhs.targetEmail == null : StringUtils.equalsIgnoreCase(this.targetEmail, lhs.targetEmail)) &&
                    super.equals(o);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Starts from the base class's hash and mixes in each target, using 0 for a null one.
        int result = super.hashCode();
        result = result * 31 + (targetId == null ? 0 : targetId.hashCode());
        result = result * 31 + (targetEmail == null ? 0 : emailHash(targetEmail));
        return result;
    }

    private static int emailHash(String email) {
        int h = 0;
        for (int i = 0; i < email.length(); i++) {
            // Folds case the same way as the email comparison in equals, so "A@x" and "a@x" hash
            // the same.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(email.charAt(i)));
        }
        return h;
    }
}
