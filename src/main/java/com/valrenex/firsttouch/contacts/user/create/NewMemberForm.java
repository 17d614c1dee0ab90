package com.valrenex.firsttouch.contacts.user.create;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** The view-contract for the "New Member" form. */
public interface NewMemberForm {

    /** Displays an error message for an exception that may or may not have occured. */
    void showErrorMessage(@NonNull String message, @Nullable Throwable error);

    /** Either shows or hides the progress indicator control. */
    void showProgress(boolean show, @Nullable String message);

    /** Displays the input fields of the form for user interaction. */
    void showInputFields();

    /**
     * Either shows or hides the email validation message.
     *
     * @param visible
     *      Whether the validation message is shown.
     *
     * @param error
     *      The error message to be shown when the first argument is {@code true}.
     */
    void showEmailInputError(boolean visible, @Nullable String error);

    @NonNull
    String getOrgId();

    @NonNull
    String getRole();

    @Nullable
    String getFirstName();

    void setFirstName(@Nullable String firstName);

    @Nullable
    String getLastName();

    void setLastName(@Nullable String lastName);

    @Nullable
    String getPhoneNumber();

    void setPhoneNumber(@Nullable String phone);

    @Nullable
    String getEmail();

    void setEmail(@Nullable String email);

    /** Called to dismiss the form. */
    void dismiss();
}
