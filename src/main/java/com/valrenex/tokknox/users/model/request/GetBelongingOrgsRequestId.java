/*
 * Identifies a request for the organizations a user belongs to, keyed by username and a cache
 * flag, so equal requests can be matched in hashed collections and passed between Android
 * components as a Parcel. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them, and CREATOR rebuilds instances from that stream. equals compares the
 * username ignoring case, and hashCode folds case the same way so that equal requests hash alike.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;

public class GetBelongingOrgsRequestId implements Parcelable {
    private String username;
    private boolean fromCache;

    public GetBelongingOrgsRequestId(@NonNull String username, boolean fromCache) {
        this.username = username;
        this.fromCache = fromCache;
    }

    private GetBelongingOrgsRequestId(Parcel in) {
        username = in.readString();
        // The boolean travels as an int written as 1 or 0, and any nonzero value reads back as
        // true.
        fromCache = in.readInt() != 0;
    }

    @NonNull
    public String getUsername() {
        return username;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeInt(fromCache ? 1 : 0);
    }

    public static final Creator<GetBelongingOrgsRequestId> CREATOR = new Creator<GetBelongingOrgsRequestId>() {
        @Override
        public GetBelongingOrgsRequestId createFromParcel(Parcel in) {
            return new GetBelongingOrgsRequestId(in);
        }

        @Override
        public GetBelongingOrgsRequestId[] newArray(int size) {
            return new GetBelongingOrgsRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        // The assignment inside the condition sets result to false when o is not of this type, so
        // that case skips the block and returns false.
        if (!result && (result = o instanceof GetBelongingOrgsRequestId)) {
            GetBelongingOrgsRequestId lhs = (GetBelongingOrgsRequestId) o;
            result = StringUtils.equalsIgnoreCase(username, lhs.username) &&
                    fromCache == lhs.fromCache;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = 29;
        result = 31 * result + caseInsensitiveHash(username);
        result = 31 * result + (fromCache ? 1 : 0);
        return result;
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Passing each char through upper then lower case folds case the way a
            // case-insensitive comparison does, so "Ann" and "ANN" give the same hash, as equals
            // requires.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        return "GetBelongOrgs_" + username.replace("@", "_at_");
    }
}
