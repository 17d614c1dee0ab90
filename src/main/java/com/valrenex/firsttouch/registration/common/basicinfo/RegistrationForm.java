/*
 * Declares what a registration flow needs from its form: the role, names, email, phone and
 * SMS-detection choice to read; per-field error toggles; a progress indicator; a general error
 * display; and a way to close the form.
 */
package com.valrenex.firsttouch.registration.common.basicinfo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface RegistrationForm {
    @NonNull
    String getRole();

    @Nullable
    String getFirstName();

    void showFirstNameError(boolean on, @Nullable String message);

    @Nullable
    String getLastName();

    void showLastNameError(boolean on, @Nullable String message);

    @Nullable
    String getEmail();

    void showEmailError(boolean on, @Nullable String message);

    void showEmailConfirmationError(boolean on, @Nullable String message);

    @Nullable
    String getMobilePhone();

    void showMobilePhoneError(boolean on, @Nullable String message);

    /**
     * The show flag turns the indicator on or off; the message is nullable.
     */
    void showProgress(boolean show, @Nullable String message);

    /**
     * With canRetry false, the form is replaced by an error screen; with true only the error is shown.
     */
    void showError(@NonNull String message, @Nullable Throwable error, boolean canRetry);

    void dismiss();

    boolean isDetectCodeFromSms();
}
