/*
 * Identifies an admin request that adds one user to an organization. It carries the org id, role
 * and email, plus an optional first name, last name, phone and initial password, alongside the
 * session held by RequestId. Parceling writes the RequestId state and then the seven strings, and
 * the protected Parcel constructor, reached through CREATOR, reads them back in the same order.
 * equals and hashCode cover every field with null-aware handling of the optional ones, while
 * toString uses only the org id and email.
 */
package com.valrenex.tokknox.admin.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.request.RequestId;

public class AddUserRequestId extends RequestId {

    private final String orgId;
    private final String role;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String initialPassword;

    public AddUserRequestId(@NonNull AdminSession adminSession,
                            @NonNull String orgId,
                            @NonNull String role,
                            @Nullable String firstName,
                            @Nullable String lastName,
                            @NonNull String email,
                            @Nullable String phone,
                            @Nullable String initialPassword) {
        // Sends the fixed name "adminAddOrgUsers" and the session to RequestId; firstName,
        // lastName, phone and initialPassword may be null.
        super("adminAddOrgUsers", adminSession);
        this.orgId = orgId;
        this.role = role;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.initialPassword = initialPassword;
    }

    /**
     * Field reads must mirror writeToParcel one for one; adding or reordering a field on only one
     * side shifts every later string into the wrong field.
     */
    protected AddUserRequestId(Parcel in) {
        super(in);
        orgId = in.readString();
        role = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        phone = in.readString();
        initialPassword = in.readString();
    }

    /**
     * Overrides the RequestId accessor so code that only sees a RequestId still learns the target
     * org.
     */
    @Override
    @NonNull
    public String getOrgId() {
        return orgId;
    }

    @NonNull
    public String getRole() {
        return role;
    }

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    @Nullable
    public String getLastName() { return lastName; }

    @NonNull
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getPhone() { return phone; }

    @Nullable
    public String getInitialPassword() {
        return initialPassword;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Superclass state goes first because the Parcel constructor calls super(in) before
        // reading these fields.
        super.writeToParcel(parcel, flags);
        parcel.writeString(orgId);
        parcel.writeString(role);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(email);
        parcel.writeString(phone);
        parcel.writeString(initialPassword);
    }

    public static final Parcelable.Creator<AddUserRequestId> CREATOR = new Parcelable.Creator<AddUserRequestId>() {
        @Override
        public AddUserRequestId createFromParcel(Parcel in) {
            return new AddUserRequestId(in);
        }

        @Override
        public AddUserRequestId[] newArray(int size) {
            return new AddUserRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof AddUserRequestId) {
            AddUserRequestId lhs = (AddUserRequestId) o;
            // Non-null fields use plain equals, while each nullable field counts as matching when
            // both sides are null, so a request without a phone equals another without one if
            // everything else agrees.
            result =  orgId.equals(lhs.orgId) &&
                    role.equals(lhs.role) &&
                    (firstName != null ? firstName.equals(lhs.firstName) : lhs.firstName == null) &&
                    (lastName != null ? lastName.equals(lhs.lastName) : lhs.lastName == null) &&
                    email.equals(lhs.email) &&
                    (phone != null ? phone.equals(lhs.phone) : lhs.phone == null) &&
                    (initialPassword != null ? initialPassword.equals(lhs.initialPassword) : lhs.initialPassword == null) &&
                    super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + orgId.hashCode();
        result = 31 * result + role.hashCode();
        // Null optional fields contribute 0, matching how equals treats nulls, so equal ids always
        // hash alike.
        result = 31 * result + (firstName == null ? 0 : firstName.hashCode());
        result = 31 * result + (lastName == null ? 0 : lastName.hashCode());
        result = 31 * result + email.hashCode();
        result = 31 * result + (phone == null ? 0 : phone.hashCode());
        result = 31 * result + (initialPassword != null ? initialPassword.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return String.format("AddOrgUser_%s_%s", orgId, email.replace("@", "_at_"));
    }
}
