package com.valrenex.tokknox.settings.passwordreset;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.settings.password.PasswordInputForm;

/**
 * Password reset form. User is required to enter a new password and a reset code.
 */
public interface PasswordResetForm extends PasswordInputForm {

    /**
     * Returns the user name.
     */
    @NonNull
    String getUsername();

    /**
     * Returns the reset code entered by user.
     */
    @Nullable
    String getResetCode();

    /**
     * Displays or hides the reset code error.
     */
    void showResetCodeError(boolean on, @Nullable String message);
}
