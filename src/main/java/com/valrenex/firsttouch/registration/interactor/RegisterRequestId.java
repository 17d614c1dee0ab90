package com.valrenex.firsttouch.registration.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;

import java.util.Locale;

/**
 * Request id for registering an admin user; the names, the email and the phone together identify
 * the request, so submitting the same details again gives an equal id.
 */
public class RegisterRequestId extends RequestId {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;

    public RegisterRequestId(@NonNull String firstName, @NonNull String lastName,
                             @NonNull String email, @NonNull String phone) {
        super("adminAddUser");
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
    }

    /**
     * Fields are read in the same order writeToParcel writes them, after the base state.
     */
    protected RegisterRequestId(Parcel in) {
        super(in);
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        phone = in.readString();
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    /**
     * Base state goes first, since the Parcel constructor calls super(in) before reading these
     * fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(email);
        parcel.writeString(phone);
    }

    public static final Parcelable.Creator<RegisterRequestId> CREATOR = new Parcelable.Creator<RegisterRequestId>() {
        @Override
        public RegisterRequestId createFromParcel(Parcel in) {
            return new RegisterRequestId(in);
        }

        @Override
        public RegisterRequestId[] newArray(int size) {
            return new RegisterRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o instanceof RegisterRequestId) {
            RegisterRequestId lhs = (RegisterRequestId) o;
            // All four fields are required, so they are dereferenced without null checks.
            result = firstName.equals(lhs.firstName) &&
                    lastName.equals(lhs.lastName) &&
                    email.equals(lhs.email) &&
                    phone.equals(lhs.phone) &&
                    super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + firstName.hashCode();
        result = 31 * result + lastName.hashCode();
        result = 31 * result + email.hashCode();
        result = 31 * result + phone.hashCode();
        return result;
    }

    /**
     * The string form is the cache key, so it names the email and adds the hash code to keep
     * registrations with other details apart, e.g. "adminAddUser_a_at_b.com_12345".
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%s_%s_%d", getApiName(), sanitizeUsername(email), hashCode());
    }
}
