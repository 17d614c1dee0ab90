/*
 * Request ID for an admin sign-in that carries the username and password along with the
 * "adminLogin" API name, so it can be parceled and compared like other RequestIds.
 */
package com.valrenex.tokknox.admin.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;

public class AdminSignInRequestId extends RequestId
{
    private final String username;
    private final String password;

    /**
     * Both arguments must be non-null, because equals and hashCode dereference them without
     * checks.
     */
    public AdminSignInRequestId(@NonNull String username, @NonNull String password)
    {
        super("adminLogin");

        this.username = username;
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Parent fields are written first, then username and password; the Parcel constructor
        // reads them back in exactly this order, so the two must change together.
        super.writeToParcel(dest, flags);
        dest.writeString(username);
        dest.writeString(password);
    }

    protected AdminSignInRequestId(Parcel in)
    {
        super(in);

        username = in.readString();
        password = in.readString();
    }

    public static final Parcelable.Creator<AdminSignInRequestId> CREATOR
            = new Parcelable.Creator<AdminSignInRequestId>()
    {
        public AdminSignInRequestId createFromParcel(Parcel in)
        {
            return new AdminSignInRequestId(in);
        }

        public AdminSignInRequestId[] newArray(int size)
        {
            return new AdminSignInRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The exact-class check keeps a subclass or a plain RequestId from comparing equal.
        if (o == null || getClass() != o.getClass()) return false;

        AdminSignInRequestId lhs = (AdminSignInRequestId) o;

        return username.equals(lhs.username)
                && password.equals(lhs.password)
                && super.equals(o);
    }

    @Override
    public int hashCode()
    {
        // Combines the same fields that equals compares, so equal IDs always produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + username.hashCode();
        result = 31 * result + password.hashCode();

        return result;
    }

    @Override
    public String toString()
    {
        // Only the API name and the sanitized username appear; the password is left out of the
        // string.
        return String.format("%s_%s", getApiName(), sanitizeUsername(username));
    }
}
