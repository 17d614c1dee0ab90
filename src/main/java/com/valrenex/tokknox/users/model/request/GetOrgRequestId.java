/*
 * Identifies a request for one organization by its id and a cache flag, usable as a hash key and
 * carried as a Parcel. Fields are written and read back in the same order, id then flag. equals
 * ignores case in the id, and hashCode folds each character's case inline, so ids that differ only
 * in case produce the same hash.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;

public class GetOrgRequestId implements Parcelable {
    private String orgId;
    private boolean fromCache;

    public GetOrgRequestId(@NonNull String orgId, boolean fromCache) {
        this.orgId = orgId;
        this.fromCache = fromCache;
    }

    private GetOrgRequestId(Parcel in) {
        orgId = in.readString();
        // Reads the flag written as 1 or 0, and any nonzero int is true.
        fromCache = in.readInt() != 0;
    }

    @NonNull
    public String getOrgId() {
        return orgId;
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
        dest.writeString(orgId);
        dest.writeInt(fromCache ? 1 : 0);
    }

    public static final Creator<GetOrgRequestId> CREATOR = new Creator<GetOrgRequestId>() {
        @Override
        public GetOrgRequestId createFromParcel(Parcel in) {
            return new GetOrgRequestId(in);
        }

        @Override
        public GetOrgRequestId[] newArray(int size) {
            return new GetOrgRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        // When o is not of this type, the assignment leaves result false and the method returns
        // it.
        if (!result && (result = o instanceof GetOrgRequestId)) {
            GetOrgRequestId lhs = (GetOrgRequestId) o;
            result = StringUtils.equalsIgnoreCase(orgId, lhs.orgId) &&
                    fromCache == lhs.fromCache;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // With id "x" (char 120) and fromCache true: 31 * 29 + 120 = 1019, then 31 * 1019 + 1 =
        // 31590.
        int result = 29;
        int idHash = 0;
        for (int i = 0; i < orgId.length(); i++) {
            idHash = 31 * idHash + Character.toLowerCase(Character.toUpperCase(orgId.charAt(i)));
        }
        result = 31 * result + idHash;
        result = 31 * result + (fromCache ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, this keeps the id's case as given.
        return "GetOrg_" + orgId;
    }
}
