/*
 * Identifies one request to add or remove a set of users in a group, carrying the group id and
 * user ids on top of the base RequestId state. Instances survive Parcel round trips: writeToParcel
 * writes the base state, then the group id, then the ids as a string array, and the Parcel
 * constructor reads them back in that same order, so a new field has to be added to both at the
 * same position. equals and hashCode cover the base state, the group and the user set, so two ids
 * match only when api, group and users all agree.
 */
package com.valrenex.tokknox.groups.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Request id associated with the UpdateGroupMembers interactor.
public class UpdateGroupMembersRequestId extends RequestId {
    private final String groupId;
    /**
     * The caller's set is stored as given, so changing it afterwards changes what equals and
     * hashCode return for this id.
     */
    private final Set<String> userIds;

    /**
     * Default constructor for UpdateGroupMembersRequestId.
     *
     * @param apiName Name of the api; should be "addGroupUser" or "deleteGroupUser"
     * @param session Session associated with the request.
     * @param groupId Group id.
     * @param userIds Ids of the users being added or removed as members.
     */
    public UpdateGroupMembersRequestId(@NonNull String apiName,
                                       @NonNull Session session,
                                       @NonNull String groupId,
                                       @NonNull Set<String> userIds) {
        super(apiName, session);

        this.groupId = groupId;
        this.userIds = userIds;
    }

    // Constructor for Parcelable creator.
    protected UpdateGroupMembersRequestId(Parcel in) {
        super(in);

        groupId = in.readString();

        // Refilling a fresh HashSet makes the array order irrelevant, so set equality still holds
        // after a round trip even if iteration order differs.
        userIds = new HashSet<>();
        Collections.addAll(userIds, in.createStringArray());
    }

    public static final Parcelable.Creator<UpdateGroupMembersRequestId> CREATOR
            = new Parcelable.Creator<UpdateGroupMembersRequestId>() {

        @Override
        public UpdateGroupMembersRequestId createFromParcel(Parcel in) {
            return new UpdateGroupMembersRequestId(in);
        }

        @Override
        public UpdateGroupMembersRequestId[] newArray(int size) {
            return new UpdateGroupMembersRequestId[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(groupId);
        // Sizing the array to the set lets toArray fill it directly; the Parcel constructor reads
        // it back with createStringArray.
        dest.writeStringArray(userIds.toArray(new String[userIds.size()]));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || !getClass().equals(o.getClass())) {
            return false;
        }

        UpdateGroupMembersRequestId lhs = (UpdateGroupMembersRequestId) o;

        return groupId.equals(lhs.groupId)
                && userIds.equals(lhs.userIds)
                && super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + groupId.hashCode();
        result = 31 * result + userIds.hashCode();

        return result;
    }

    @Override
    public String toString() {
        // User ids are left out, so adding {a} and adding {b} to group g1 both print
        // "addGroupUser_g1" even though the two ids are not equal.
        return String.format("%s_%s", getApiName(), groupId);
    }
}
