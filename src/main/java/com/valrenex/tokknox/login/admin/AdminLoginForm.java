/*
 * Defines the admin sign-in screen as seen by its presenter. The presenter reads the entered
 * credentials through it, marks field errors, switches the input fields, shows progress and
 * errors, and closes the screen.
 */
package com.valrenex.tokknox.login.admin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AdminLoginForm {

    @Nullable
    String getUsername();

    void showUsernameError(boolean show, @Nullable String error);

    @Nullable
    String getPassword();

    void showPasswordError(boolean show, @Nullable String error);

    void setInstruction(@NonNull String instruction);

    void showInputFields(boolean show);

    void showProgress(boolean show, @Nullable String msg);

    void showError(@NonNull String msg, @Nullable Throwable error);

    void dismiss();

}
