/*
 * View contract the presenter drives: reading and setting the code, toggling a field error and a
 * progress indicator, showing error or information messages, and dismiss to end the screen.
 */
package com.valrenex.firsttouch.registration.common.verify;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface VerifyRegistrationCodeForm {


    @Nullable
    String getVerificationCode();

    void setVerificationCode(@Nullable String verificationCode);

    void showVerificationCodeError(boolean show, @Nullable String message);

    void showProgress(boolean show, @Nullable String message);

    void showError(@NonNull String message, @Nullable Throwable throwable);

    void showInformation(@NonNull String message);

    void dismiss();
}
