/*
 * Identifies an update to a user's profile, optionally with a new avatar location, under the API
 * name "updateUserInfo". The profile and avatar are written as nested Parcelables after the base
 * class's state and read back in the same order using their own class loaders. equals and hashCode
 * combine the profile, the avatar and the base class's result. A missing avatar equals only
 * another missing one and hashes as 0.
 */
package com.valrenex.tokknox.users.model.request;

import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UserProfile;

public class UpdateProfileRequestId extends RequestId {
    private final UserProfile profile;
    private final Uri avatar;

    public UpdateProfileRequestId(@NonNull Session session, @NonNull UserProfile profile, @Nullable Uri avatar) {
        super("updateUserInfo", session);

        this.profile = profile;
        this.avatar = avatar;
    }

    protected UpdateProfileRequestId(Parcel in) {
        super(in);

        // Each readParcelable gets the class loader of the expected type so the nested object's
        // CREATOR can be found, and the order must match writeToParcel.
        profile = in.readParcelable(UserProfile.class.getClassLoader());
        avatar = in.readParcelable(Uri.class.getClassLoader());
    }

    @NonNull
    public UserProfile getProfile() {
        return profile;
    }

    @Nullable
    public Uri getAvatar() {
        return avatar;
    }

    @Override
    public int describeContents() {
        // Defers to the base class rather than returning 0, so any flag the base reports carries
        // through.
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(profile, flags);
        // A null avatar is written as a null Parcelable and comes back as null from
        // readParcelable.
        dest.writeParcelable(avatar, flags);
    }

    public static final Creator<UpdateProfileRequestId> CREATOR = new Creator<UpdateProfileRequestId>() {
        @Override
        public UpdateProfileRequestId createFromParcel(Parcel in) {
            return new UpdateProfileRequestId(in);
        }

        @Override
        public UpdateProfileRequestId[] newArray(int size) {
            return new UpdateProfileRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        if (!result && (result = o instanceof UpdateProfileRequestId)) {
            UpdateProfileRequestId lhs = (UpdateProfileRequestId) o;
            // The profile is compared with its own equals, so what counts as the same profile
            // depends on UserProfile.
            result = this.profile.equals(lhs.profile) &&
                    (this.avatar == null ? lhs.avatar == null : this.avatar.equals(lhs.avatar)) &&
                    super.equals(o);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = result * 31 + profile.hashCode();
        result = result * 31 + (avatar == null ? 0 : avatar.hashCode());
        return result;
    }
}
