/*
 * Carries a login attempt as a Parcelable value object: email, password and whether it is an admin
 * login. writeToParcel and the Parcel constructor handle the fields in the same order, email, then
 * password, then the flag as 1 or 0. equals requires exactly the same class and compares all three
 * fields case-sensitively, and hashCode mixes the same fields starting from 43. toString builds a
 * label from the login kind, the email and the hash code.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class LoginRequestId implements Parcelable {
    private final String email;
    private final String password;
    private final boolean adminUser;

    public LoginRequestId(@NonNull String email, @NonNull String password, boolean adminUser) {
        this.email = email;
        this.password = password;
        this.adminUser = adminUser;
    }

    protected LoginRequestId(Parcel in) {
        email = in.readString();
        password = in.readString();
        adminUser = in.readInt() != 0;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public boolean isAdminUser() {
        return adminUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(email);
        parcel.writeString(password);
        parcel.writeInt(adminUser ? 1 : 0);
    }

    public static final Creator<LoginRequestId> CREATOR = new Creator<LoginRequestId>() {
        @Override
        public LoginRequestId createFromParcel(Parcel in) {
            return new LoginRequestId(in);
        }

        @Override
        public LoginRequestId[] newArray(int size) {
            return new LoginRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, and a null o gives false.
        if (!result && (o != null && getClass().equals(o.getClass()))) {
            LoginRequestId lhs = (LoginRequestId) o;
            // Unlike the other request ids here, the email is compared case-sensitively.
            result = email.equals(lhs.email) &&
                    (password == null ? lhs.password == null : password.equals(lhs.password)) &&
                    adminUser == lhs.adminUser;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = 43;
        result = 31 * result + email.hashCode();
        result = 31 * result + (password == null ? 0 : password.hashCode());
        result = 31 * result + (adminUser ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s_%s_%d", adminUser ? "AdminLogin" : "Login", email.replace("@", "_at_"), hashCode());
    }
}
