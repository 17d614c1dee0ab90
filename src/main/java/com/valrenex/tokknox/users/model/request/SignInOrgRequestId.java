/*
 * Identifies signing a session into one organization by adding an org id to the base request id.
 * The base class's state is written and read before the org id. equals and hashCode combine the
 * org id with the base class's result.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

public class SignInOrgRequestId extends RequestId {
    private final String orgId;

    public SignInOrgRequestId(@NonNull Session session, @NonNull String orgId){
        super("", session);
        this.orgId = orgId;
    }

    protected SignInOrgRequestId(Parcel in) {
        super(in);
        orgId = in.readString();
    }

    /**
     * Overrides the base class's getOrgId to return the id passed to the constructor.
     */
    @NonNull
    @Override
    public String getOrgId(){
        return orgId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(orgId);
    }

    public static final Creator<SignInOrgRequestId> CREATOR = new Creator<SignInOrgRequestId>() {
        @Override
        public SignInOrgRequestId createFromParcel(Parcel in) {
            return new SignInOrgRequestId(in);
        }

        @Override
        public SignInOrgRequestId[] newArray(int size) {
            return new SignInOrgRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        if (!result && (result = o instanceof SignInOrgRequestId)) {
            SignInOrgRequestId lhs = (SignInOrgRequestId) o;
            // The org id must match exactly, case included, and the base class must also report
            // the two as equal.
            result = orgId.equals(lhs.orgId) && super.equals(o);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + orgId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Joins the API name, the base class's sanitized username and the org id with underscores.
        return String.format("%s_%s_%s", getApiName(), getSanitizedUsername(), orgId);
    }
}
