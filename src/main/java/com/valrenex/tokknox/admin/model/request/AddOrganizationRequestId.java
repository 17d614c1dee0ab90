/*
 * Identifies an admin request that creates an organization. It holds the admin email, type,
 * display name and an optional parent org id alongside the session kept by RequestId. The object
 * is written to and rebuilt from a Parcel through writeToParcel, the protected Parcel constructor
 * and CREATOR, which must agree on field order. equals, hashCode and toString all derive from
 * these field values, so the string form changes whenever any of them does.
 */
package com.valrenex.tokknox.admin.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.request.RequestId;

public class AddOrganizationRequestId extends RequestId {

    private final String adminEmail;
    private final String type;
    private final String displayName;
    private final String parentOrgId;

    public AddOrganizationRequestId(@NonNull AdminSession adminSession,
                                    @NonNull String adminEmail,
                                    @NonNull String type,
                                    @NonNull String displayName,
                                    @Nullable String parentOrgId) {
        // Hands the fixed request name "adminAddOrg" and the session to RequestId; only
        // parentOrgId may be null, the other strings are declared non-null.
        super("adminAddOrg", adminSession);
        this.adminEmail = adminEmail;
        this.type = type;
        this.displayName = displayName;
        this.parentOrgId = parentOrgId;
    }

    /**
     * Reads superclass state first, then the four strings in the order writeToParcel wrote them; a
     * null parentOrgId round-trips as null, since Parcel string reads return null for a null
     * write.
     */
    protected AddOrganizationRequestId(Parcel in) {
        super(in);
        adminEmail = in.readString();
        type = in.readString();
        displayName = in.readString();
        parentOrgId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(adminEmail);
        parcel.writeString(type);
        parcel.writeString(displayName);
        parcel.writeString(parentOrgId);
    }

    public static final Parcelable.Creator<AddOrganizationRequestId> CREATOR = new Parcelable.Creator<AddOrganizationRequestId>() {
        @Override
        public AddOrganizationRequestId createFromParcel(Parcel in) {
            return new AddOrganizationRequestId(in);
        }

        @Override
        public AddOrganizationRequestId[] newArray(int size) {
            return new AddOrganizationRequestId[size];
        }
    };

    @NonNull
    public String getAdminEmail() {
        return adminEmail;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getParentOrgId() {
        return parentOrgId;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof AddOrganizationRequestId) {
            AddOrganizationRequestId lhs = (AddOrganizationRequestId) o;
            // parentOrgId is the only nullable field, so it alone gets the null-aware comparison,
            // and two ids that both have no parent match on that term.
            result =  adminEmail.equals(lhs.adminEmail) &&
                    type.equals(lhs.type) &&
                    displayName.equals(lhs.displayName) &&
                    (parentOrgId != null ? parentOrgId.equals(lhs.parentOrgId) : lhs.parentOrgId == null) &&
                    super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + adminEmail.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + displayName.hashCode();
        // A null parent contributes 0, keeping the hash defined for organizations created without
        // a parent.
        result = 31 * result + (parentOrgId == null ? 0 : parentOrgId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return String.format("AdminAddOrg_%s_%d", adminEmail.replace("@","_at_"), hashCode());
    }
}
