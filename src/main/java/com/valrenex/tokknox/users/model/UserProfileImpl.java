/*
 * A mutable, parcelable holder for a user's first and last name, an optional nickname and two
 * optional phone numbers. Values are filled in through the setters after the no-argument
 * constructor, or restored from a Parcel through CREATOR, which reads the five strings in the same
 * order writeToParcel writes them. equals and hashCode use all five fields, and treat two null
 * optional fields as matching.
 */
package com.valrenex.tokknox.users.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Class providing a standard implementation of UserProfile.
 * <p>
 * This class is used to encapsulate information about individual Users of the system.
 *
 */
public class UserProfileImpl implements UserProfile {
    /**
     * Android finds this static CREATOR field by name to rebuild instances from a Parcel.
     * createFromParcel hands off to the Parcel constructor, and newArray only allocates an array
     * of nulls of the given size.
     */
    public static final Parcelable.Creator<UserProfileImpl> CREATOR =
            new Parcelable.Creator<UserProfileImpl>() {
                @Override
                public UserProfileImpl createFromParcel(final Parcel in) {
                    return new UserProfileImpl(in);
                }

                @Override
                public UserProfileImpl[] newArray(final int size) {
                    return new UserProfileImpl[size];
                }
            };

    /**
     * First and last name start as empty strings rather than null because equals and hashCode call
     * methods on them directly. The three optional fields start as null.
     */
    private String firstName = "";
    private String lastName = "";
    private String nickname;
    private String mobilePhoneNumber;
    private String homePhoneNumber;

    public UserProfileImpl() {

    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Reordering one side
     * without the other would shift values, for example putting the nickname into lastName.
     */
    protected UserProfileImpl(final Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        nickname = in.readString();
        mobilePhoneNumber = in.readString();
        homePhoneNumber = in.readString();
    }

    @NonNull
    public String getFirstName() {
        return firstName;
    }

    /**
     * Passing null breaks equals and hashCode, because both call methods on firstName; the same
     * holds for setLastName.
     */
    public void setFirstName(@NonNull final String firstName) {
        this.firstName = firstName;
    }

    @NonNull
    public String getLastName() {
        return lastName;
    }

    public void setLastName(@NonNull final String lastName) {
        this.lastName = lastName;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    public void setNickname(@Nullable final String nickname) {
        this.nickname = nickname;
    }

    @Nullable
    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(@Nullable final String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    @Nullable
    public String getHomePhoneNumber() {
        return homePhoneNumber;
    }

    public void setHomePhoneNumber(@Nullable final String homePhoneNumber) {
        this.homePhoneNumber = homePhoneNumber;
    }

    /**
     * Returns 0 because only strings are written and no file descriptors are held.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. This write order fixes the parcel layout that the Parcel constructor reads
     * back.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(nickname);
        dest.writeString(mobilePhoneNumber);
        dest.writeString(homePhoneNumber);
    }

    @Override
    public boolean equals(final Object o) {
        boolean equals = false;

        // The same instance is equal at once. Any other argument must be a UserProfileImpl; null
        // fails the instanceof check and gives false.
        if (this != o) {
            if (!(o instanceof UserProfileImpl)) {
                equals = false;
            } else {
                final UserProfileImpl lhs = (UserProfileImpl) o;
                // Each optional field matches when both values are null or both are equal strings,
                // so a null nickname and an empty nickname count as different.
                equals = firstName.equals(lhs.firstName) &&
                        lastName.equals(lhs.lastName) &&
                        !(nickname != null ? !nickname.equals(lhs.nickname) : lhs.nickname != null) &&

                        !(mobilePhoneNumber != null ? !mobilePhoneNumber.equals(lhs.mobilePhoneNumber) : lhs.mobilePhoneNumber != null) &&

                        !(homePhoneNumber != null ? !homePhoneNumber.equals(lhs.homePhoneNumber) : lhs.homePhoneNumber != null);
            }
        } else {
            equals = true;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Starts at 103 and, for each field in order, multiplies by 31 and adds that field's hash,
        // with null adding 0. When every field is empty or null, each step adds 0, so the result
        // is 103·31^5 = 2948802553, which wraps in int arithmetic to -1346164743.
        int hash = 103;
        hash = 31 * hash + firstName.hashCode();
        hash = 31 * hash + lastName.hashCode();
        hash = 31 * hash
                + (null == nickname ? 0 : nickname.hashCode());
        hash = 31 * hash
                + (null == mobilePhoneNumber ? 0 : mobilePhoneNumber.hashCode());
        hash = 31 * hash
                + (null == homePhoneNumber ? 0 : homePhoneNumber.hashCode());

        return hash;
    }
}
