package com.valrenex.tokknox.users.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Represents the data for a User object.
 * <p>
 * This class is used to encapsulate information about individual Users of the system.
 *
 */
public interface UserProfile extends Parcelable {
    /**
     * Retrieve the first name of the User.
     *
     * @return Get the first name of the User.
     */
    @NonNull
    String getFirstName();

    /**
     * Retrieve the last name of the User.
     *
     * @return Get the last name of the User.
     */
    @NonNull
    String getLastName();

    /**
     * Retrieve the nickname for the User.
     *
     * @return Get the nickname of the User.
     */
    @Nullable
    String getNickname();

    /**
     * Retrieve the mobile phone number for the User.
     *
     * @return Get the mobile phone number of the User.
     */
    @Nullable
    String getMobilePhoneNumber();

    /**
     * Retrieve the home phone number for the User.
     *
     * @return Get the home phone number of the User.
     */
    @Nullable
    String getHomePhoneNumber();
}
