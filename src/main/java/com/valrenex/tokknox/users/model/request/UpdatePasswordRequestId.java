/*
 * Identifies a password change for either an admin session or a user session, taking the API name
 * and admin flag from the constructor that is called. The admin constructor uses
 * "adminUpdatePassword" and sets the flag, and the user constructor uses "updateUserPassword" and
 * clears it. The base state goes into the Parcel before the password and flag, and equals and
 * hashCode combine both with the base class's result.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;

public class UpdatePasswordRequestId extends RequestId {
    private final String password;
    private final boolean adminUser;

    /**
     * Chosen by overload resolution when the argument's static type is AdminSession.
     */
    public UpdatePasswordRequestId(@NonNull AdminSession session, @NonNull String password){
        super("adminUpdatePassword", session);
        this.password = password;
        adminUser = true;
    }

    public UpdatePasswordRequestId(@NonNull Session session, @NonNull String password){
        super("updateUserPassword", session);
        this.password = password;
        adminUser = false;
    }

    protected UpdatePasswordRequestId(Parcel in) {
        super(in);
        password = in.readString();
        // The flag is read back from an int, and any nonzero value is true.
        adminUser = in.readInt() != 0;
    }

    @NonNull
    public String getPassword(){
        return password;
    }

    public boolean isAdminUser(){
        return adminUser;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(password);
        parcel.writeInt(adminUser ? 1 : 0);
    }

    public static final Creator<UpdatePasswordRequestId> CREATOR = new Creator<UpdatePasswordRequestId>() {
        @Override
        public UpdatePasswordRequestId createFromParcel(Parcel in) {
            return new UpdatePasswordRequestId(in);
        }

        @Override
        public UpdatePasswordRequestId[] newArray(int size) {
            return new UpdatePasswordRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        if (!result && (result = o instanceof UpdatePasswordRequestId)) {
            UpdatePasswordRequestId lhs = (UpdatePasswordRequestId) o;
            // Both the password and the flag must match, then the base class decides the rest.
            result = password.equals(lhs.password) && adminUser == lhs.adminUser && super.equals(o);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + (adminUser ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Joins the API name and the username with "@" replaced by "_at_"; the password is left
        // out.
        return String.format("%s_%s", getApiName(), getUsername().replace("@", "_at_"));
    }
}
