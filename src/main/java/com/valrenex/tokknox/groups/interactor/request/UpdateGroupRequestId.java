/*
 * Identifies one "updateGroupInfo" request and carries the group id, name, optional description
 * and optional avatar Uri. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, base state first; adding a field means changing both places together.
 * equals and hashCode treat a null description or avatar as a value of its own, so the id stays
 * usable as a key when those fields are absent.
 */
package com.valrenex.tokknox.groups.interactor.request;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

// Request id associated with the UpdateGroup interactor.
public class UpdateGroupRequestId extends RequestId {
    private final String groupId;
    private final String groupName;
    private final String description;
    private final Uri avatar;

    /**
     * Default constructor for UpdateGroupRequestId.
     *
     * @param session     Session associated with the request.
     * @param groupId     Group id.
     * @param groupName   Group name.
     * @param description Group description.
     * @param avatar      Avatar associated with the group.
     */
    public UpdateGroupRequestId(@NonNull Session session,
                                @NonNull String groupId,
                                @NonNull String groupName,
                                @Nullable String description,
                                @Nullable Uri avatar) {
        super("updateGroupInfo", session);

        this.groupId = groupId;
        this.groupName = groupName;
        this.description = description;
        this.avatar = avatar;
    }

    // Constructor for Parcelable creator.
    protected UpdateGroupRequestId(@NonNull Parcel in) {
        super(in);

        // A null description written by writeString comes back as null from readString, and a null
        // avatar likewise from readParcelable, keeping the optional fields optional across the
        // round trip.
        groupId = in.readString();
        groupName = in.readString();
        description = in.readString();
        avatar = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<UpdateGroupRequestId> CREATOR
            = new Parcelable.Creator<UpdateGroupRequestId>() {
        @Override
        public UpdateGroupRequestId createFromParcel(Parcel in) {
            return new UpdateGroupRequestId(in);
        }

        @Override
        public UpdateGroupRequestId[] newArray(int size) {
            return new UpdateGroupRequestId[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(description);
        dest.writeParcelable(avatar, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || !getClass().equals(o.getClass())) {
            return false;
        }

        UpdateGroupRequestId lhs = (UpdateGroupRequestId) o;

        // Each ternary yields true when the fields differ: for description, two nulls match, null
        // against "x" differs, and "x" against "x" matches; the leading negation turns that into a
        // match test.
        return groupId.equals(lhs.groupId)
                && groupName.equals(lhs.groupName)
                && !((description != null)
                ? !description.equals(lhs.description)
                : lhs.description != null)
                && !((avatar != null) ? !avatar.equals(lhs.avatar) : lhs.avatar != null)
                && super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + groupId.hashCode();
        result = 31 * result + groupName.hashCode();
        // A null field adds 0, which keeps hashCode consistent with equals treating two nulls as
        // equal.
        result = 31 * result + ((description == null) ? 0 : description.hashCode());
        result = 31 * result + ((avatar != null) ? avatar.hashCode() : 0);

        return result;
    }
}
