/*
 * Carries a password reset as a Parcelable value object: username, new password and reset code.
 * The three strings are written and read back in that order. equals compares the username ignoring
 * case and the other two strings exactly; hashCode folds the username's case inline to match and
 * hashes the other two directly. toString labels the request with the username, with "@" replaced,
 * and the hash code.
 */
package com.valrenex.tokknox.users.model.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;

public class ResetPasswordRequestId implements Parcelable {
    private String username;
    private String newPassword;
    private String resetCode;

    public ResetPasswordRequestId(@NonNull String username, @NonNull String newPassword, @NonNull String resetCode) {
        this.username = username;
        this.newPassword = newPassword;
        this.resetCode = resetCode;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; changing one side without
     * the other would shift every field.
     */
    protected ResetPasswordRequestId(Parcel in) {
        username = in.readString();
        newPassword = in.readString();
        resetCode = in.readString();
    }

    @NonNull
    public String getUsername() {
        return username;
    }

    @NonNull
    public String getNewPassword() {
        return newPassword;
    }

    @NonNull
    public String getResetCode() {
        return resetCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(newPassword);
        dest.writeString(resetCode);
    }

    public static final Creator<ResetPasswordRequestId> CREATOR = new Creator<ResetPasswordRequestId>() {
        @Override
        public ResetPasswordRequestId createFromParcel(Parcel in) {
            return new ResetPasswordRequestId(in);
        }

        @Override
        public ResetPasswordRequestId[] newArray(int size) {
            return new ResetPasswordRequestId[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;

        // The assignment leaves result false when o is not of this type.
        if (!result && (result = o instanceof ResetPasswordRequestId)) {
            ResetPasswordRequestId lhs = (ResetPasswordRequestId) o;
            // StringUtils.equals treats two nulls as equal and a null against a non-null as
            // unequal.
            result = StringUtils.equalsIgnoreCase(username, lhs.username) &&
                    StringUtils.equals(newPassword, lhs.newPassword) &&
                    StringUtils.equals(resetCode, lhs.resetCode);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Each username character goes through upper then lower case so that usernames differing
        // only in case hash alike, as equals needs; the other two strings use their own
        // case-sensitive hashes.
        int result = 43;
        int usernameHash = 0;
        for (int i = 0; i < username.length(); i++) {
            usernameHash = 31 * usernameHash + Character.toLowerCase(Character.toUpperCase(username.charAt(i)));
        }
        result = 31 * result + usernameHash;
        result = 31 * result + (newPassword.hashCode());
        result = 31 * result + (resetCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // No locale is given, so the default locale formats the %d hash; a username "u@x" gives
        // "ResetPassword_u_at_x_" followed by that number.
        return String.format("ResetPassword_%s_%d", username.replace("@", "_at_"), hashCode());
    }
}
