package com.valrenex.tokknox.groups.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;

/**
 * Request id for listing all groups, built on CachingRequestId so that a cached list and a network
 * fetch share one key.
 */
public class GetAllGroupsRequestId extends CachingRequestId {

    /**
     * Default constructor for GetAllGroupsRequestId.
     *
     * @param session  Session associated with the request.
     * @param fromCache If true, then the data should be retrieved from cache;
     *                  otherwise, it should be retrieved from network.
     */
    public GetAllGroupsRequestId(@NonNull Session session, boolean fromCache) {
        super("listAllGroup", session, fromCache);
    }

    // Constructor for Parcelable creator.
    protected GetAllGroupsRequestId(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetAllGroupsRequestId> CREATOR
            = new Parcelable.Creator<GetAllGroupsRequestId>() {

        @Override
        public GetAllGroupsRequestId createFromParcel(Parcel in) {
            return new GetAllGroupsRequestId(in);
        }

        @Override
        public GetAllGroupsRequestId[] newArray(int size) {
            return new GetAllGroupsRequestId[size];
        }
    };

    @Override
    public String toString() {
        // The string is built from the org id and api name only, so it does not vary with
        // fromCache.
        return String.format("%s_%s", getOrgId(), getApiName());
    }
}
