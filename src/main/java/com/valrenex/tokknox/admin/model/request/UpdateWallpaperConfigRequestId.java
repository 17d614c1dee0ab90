/*
 * Identifies a request to store an organization's wallpaper settings, pairing the org id with an
 * Organization.WallpaperConfig. It carries no admin session and parcels itself directly, writing
 * orgId first and then the config as a nested Parcelable. The private constructor, used by
 * CREATOR, reads them back in the same order. equals and hashCode depend on both values, so a
 * changed config gives an unequal id.
 */
package com.valrenex.tokknox.admin.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Organization;

public class UpdateWallpaperConfigRequestId implements Parcelable {

    private final String orgId;
    private final Organization.WallpaperConfig config;

    public UpdateWallpaperConfigRequestId(@NonNull String orgId, @NonNull Organization.WallpaperConfig config) {
        this.orgId = orgId;
        this.config = config;
    }

    private UpdateWallpaperConfigRequestId(Parcel in) {
        orgId = in.readString();
        // Passing the WallpaperConfig class loader lets the Parcel find that class when it
        // recreates the nested config.
        config = in.readParcelable(Organization.WallpaperConfig.class.getClassLoader());
    }

    @NonNull
    public String getOrgId() { return orgId; }

    @NonNull
    public Organization.WallpaperConfig getConfig() { return config; }

    public static final Creator<UpdateWallpaperConfigRequestId> CREATOR = new Creator<UpdateWallpaperConfigRequestId>() {
        @Override
        public UpdateWallpaperConfigRequestId createFromParcel(Parcel in) {
            return new UpdateWallpaperConfigRequestId(in);
        }

        @Override
        public UpdateWallpaperConfigRequestId[] newArray(int size) {
            return new UpdateWallpaperConfigRequestId[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeParcelable(config, flags);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof UpdateWallpaperConfigRequestId) {
            UpdateWallpaperConfigRequestId lhs = (UpdateWallpaperConfigRequestId) o;
            // Config equality relies on WallpaperConfig's own equals, and hashCode likewise folds
            // in its hashCode, so the two stay consistent only as far as that class keeps them so.
            result =  orgId.equals(lhs.orgId) &&
                    config.equals(lhs.config);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 1333 + orgId.hashCode();
        result = 31 * result + config.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Only the org id appears, so two different configs for org "acme" both print
        // "UpdateWallpaperConfig_acme" even though equals distinguishes them.
        return String.format("UpdateWallpaperConfig_%s", orgId);
    }
}
