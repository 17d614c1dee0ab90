/*
 * Identifies an admin request that activates one organization. It carries the org id and an
 * email-notification flag alongside the session held by RequestId. Parceling writes the RequestId
 * state first, then orgId, then the flag, and the protected Parcel constructor, reached through
 * CREATOR, reads them back in that same order. equals and hashCode combine both fields with the
 * RequestId state.
 */
package com.valrenex.tokknox.admin.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.request.RequestId;

public class ActivateOrganizationRequestId extends RequestId {

    private final String orgId;
    private final boolean notifyByEmail;

    /**
     * Passes the fixed request name "adminActivateOrg" and the session up to RequestId; orgId and
     * the flag are stored exactly as given.
     */
    public ActivateOrganizationRequestId(@NonNull AdminSession adminSession, @NonNull String orgId, boolean notifyByEmail) {
        super("adminActivateOrg", adminSession);
        this.orgId = orgId;
        this.notifyByEmail = notifyByEmail;
    }

    /**
     * Overrides the RequestId accessor, so code holding only a RequestId still gets this org id.
     */
    @Override
    @NonNull
    public String getOrgId() { return orgId; }

    public boolean isNotifyByEmail() { return notifyByEmail; }

    /**
     * Must read in the exact order writeToParcel wrote: superclass state first, then orgId, then
     * the flag stored as an int, where any nonzero value reads back as true.
     */
    protected ActivateOrganizationRequestId(Parcel in) {
        super(in);
        orgId = in.readString();
        notifyByEmail = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(orgId);
        parcel.writeInt(notifyByEmail ? 1 : 0);
    }

    public static final Parcelable.Creator<ActivateOrganizationRequestId> CREATOR = new Parcelable.Creator<ActivateOrganizationRequestId>() {
        @Override
        public ActivateOrganizationRequestId createFromParcel(Parcel in) {
            return new ActivateOrganizationRequestId(in);
        }

        @Override
        public ActivateOrganizationRequestId[] newArray(int size) {
            return new ActivateOrganizationRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof ActivateOrganizationRequestId) {
            ActivateOrganizationRequestId lhs = (ActivateOrganizationRequestId) o;
            // Compares its own fields before delegating to RequestId.equals, so a difference in
            // the superclass state also makes two ids unequal.
            result = orgId.equals(lhs.orgId) &&
                    notifyByEmail == lhs.notifyByEmail &&
                    super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + orgId.hashCode();
        // The flag adds 1 to the hash when true and 0 when false, on top of the superclass hash
        // and orgId folded in with the 31 multiplier.
        result = 31 * result + (notifyByEmail ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only orgId appears, so orgId "acme" gives "ActivateOrg_acme" whatever the flag is.
        return String.format("ActivateOrg_%s", orgId);
    }
}
