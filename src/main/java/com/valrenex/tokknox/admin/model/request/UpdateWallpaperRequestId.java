/*
 * Identifies a request to set an organization's wallpaper image from a Uri, keyed by org id and
 * carrying no admin session. writeToParcel writes orgId and then the Uri as a nested Parcelable.
 * The private constructor, reached through CREATOR, reads them back in that order. equals and
 * hashCode use both fields, while toString uses only the org id.
 */
package com.valrenex.tokknox.admin.model.request;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class UpdateWallpaperRequestId implements Parcelable {

    private final String orgId;
    private final Uri wallpaper;

    public UpdateWallpaperRequestId(@NonNull String orgId, @NonNull Uri wallpaper) {
        this.orgId = orgId;
        this.wallpaper = wallpaper;
    }

    private UpdateWallpaperRequestId(Parcel in) {
        orgId = in.readString();
        // The Uri class loader is needed so the Parcel can rebuild the nested Uri.
        wallpaper = in.readParcelable(Uri.class.getClassLoader());
    }

    @NonNull
    public String getOrgId() { return orgId; }

    @NonNull
    public Uri getWallpaper() { return wallpaper; }

    public static final Creator<UpdateWallpaperRequestId> CREATOR = new Creator<UpdateWallpaperRequestId>() {
        @Override
        public UpdateWallpaperRequestId createFromParcel(Parcel in) {
            return new UpdateWallpaperRequestId(in);
        }

        @Override
        public UpdateWallpaperRequestId[] newArray(int size) {
            return new UpdateWallpaperRequestId[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeParcelable(wallpaper, flags);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof UpdateWallpaperRequestId) {
            UpdateWallpaperRequestId lhs = (UpdateWallpaperRequestId) o;
            // Two requests for the same org with different images are unequal, since the Uri takes
            // part in the comparison.
            result =  orgId.equals(lhs.orgId) &&
                    wallpaper.equals(lhs.wallpaper);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 1333 + orgId.hashCode();
        result = 31 * result + wallpaper.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // For orgId "acme" this gives "AdminSetOrgWallpaper_acme", the same text for any wallpaper
        // Uri.
        return String.format("AdminSetOrgWallpaper_%s", orgId);
    }
}
