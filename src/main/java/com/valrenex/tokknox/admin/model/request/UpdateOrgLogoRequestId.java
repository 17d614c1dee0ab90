/*
 * Identifies a request to change an organization's logo by its org id and image Uri, without any
 * admin session. It implements Parcelable directly: writeToParcel writes orgId and then the Uri as
 * a nested Parcelable. The private constructor, reached through CREATOR, reads them back in that
 * order. equals and hashCode both use the two fields.
 */
package com.valrenex.tokknox.admin.model.request;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;

public class UpdateOrgLogoRequestId implements Parcelable {

    private String orgId;
    private Uri uri;

    public UpdateOrgLogoRequestId(@NonNull String orgId,
                                  @NonNull Uri uri) {
        this.orgId = orgId;
        this.uri = uri;
    }

    public String getOrgId() { return orgId; }

    public Uri getUri() { return uri; }

    public static final Creator<UpdateOrgLogoRequestId> CREATOR = new Creator<UpdateOrgLogoRequestId>() {
        @Override
        public UpdateOrgLogoRequestId createFromParcel(Parcel in) {
            return new UpdateOrgLogoRequestId(in);
        }

        @Override
        public UpdateOrgLogoRequestId[] newArray(int size) {
            return new UpdateOrgLogoRequestId[size];
        }
    };

    private UpdateOrgLogoRequestId(Parcel in) {
        orgId = in.readString();
        // The Uri class loader lets the Parcel locate the Uri implementation when it rebuilds the
        // nested object.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof UpdateOrgLogoRequestId) {
            UpdateOrgLogoRequestId lhs = (UpdateOrgLogoRequestId) o;
            // StringUtils.equals treats two null org ids as equal, while the Uri is compared with
            // its own equals.
            result =  StringUtils.equals(orgId, lhs.orgId) &&
                    uri.equals(lhs.uri);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + orgId.hashCode();
        result = 31 * result + uri.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Uses the Uri's hash rather than its text, so orgId "acme" gives "UpdateOrgLogo_acme_"
        // followed by that number.
        return String.format("UpdateOrgLogo_%s_%d", orgId, uri.hashCode());
    }
}
