/*
 * Validates a completed password reset form and, when every field passes, sends a reset request
 * through the user API, then waits for the matching result event. The host drives it through
 * lifecycle callbacks: onCreate restores the pending request id, onSaveInstanceState stores it,
 * and onStart and onStop attach and detach it as an observer of the API's event source, so results
 * only arrive while started. setInputForm must run before a result event is handled, because
 * update reports to the stored form, not the one passed to onInputCompleted.
 */
package com.valrenex.tokknox.settings.passwordreset;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.model.event.PasswordResetEvent;
import com.valrenex.tokknox.users.model.event.ResetPasswordErrorEvent;
import com.valrenex.tokknox.users.model.request.ResetPasswordRequestId;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link PasswordResetter} implementation that performs the actual reset password operation.
 */
public class PasswordResetterImpl implements PasswordResetter,
        ActivityLifeCycleListener, Observer {

    /**
     * Bundle key under which a pending request id survives recreation of the host.
     */
    private static final String STATE_KEY_REQUEST_ID = "PwdResetImpl.StateKey.reqId";

    private final UserApi userApi;

    private final String newPwdMissingError;
    private final String cfmPwdMissingError;
    private final String pwdMismatchError;
    private final String resetCodeMissingError;

    private final String progressMessage;
    private final String failureMessage;

    /**
     * Id of the reset request in flight, or null when none is pending; only events carrying this
     * id are acted on, and it is cleared once one arrives.
     */
    private ResetPasswordRequestId requestId;
    private PasswordResetForm form;

    /**
     * All error and progress texts are read from resources once here, so the form is always handed
     * ready-made strings.
     */
    @Inject
    public PasswordResetterImpl(@NonNull Context context, @NonNull UserApi userApi) {
        this.userApi = userApi;
        final Resources resources = context.getResources();
        newPwdMissingError = resources.getString(R.string.error_msg_new_password_missing);
        cfmPwdMissingError = resources.getString(R.string.error_msg_confirm_password_missing);
        pwdMismatchError = resources.getString(R.string.error_msg_password_not_match);
        resetCodeMissingError = resources.getString(R.string.error_msg_reset_code_missing);
        progressMessage = resources.getString(R.string.progress_msg_reset_password);
        failureMessage = resources.getString(R.string.error_msg_reset_password_failed);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (requestId != null) {
            outState.putParcelable(STATE_KEY_REQUEST_ID, requestId);
        }
    }

    @Override
    public void onStart() {
        userApi.getEventsSource().addObserver(this);
    }

    @Override
    public void onStop() {
        userApi.getEventsSource().deleteObserver(this);
    }

    @Override
    public void setInputForm(@NonNull PasswordResetForm form) {
        this.form = form;
    }

    @Override
    public void onInputCompleted(@NonNull PasswordResetForm form) {
        // Every field is checked even after one fails, so all errors appear together; proceed only
        // records whether any check failed, and passing fields get their earlier error cleared.
        boolean proceed = true;
        // validate new password
        final String newPwd = form.getNewPassword();
        if (StringUtils.isBlank(newPwd)) {
            form.showNewPasswordError(true, newPwdMissingError);
            proceed = false;
        } else {
            form.showNewPasswordError(false, null);
        }

        // validate confirmation password entry
        final String cfmPwd = form.getPasswordConfirmation();
        // A blank confirmation wins over a mismatch: new password "abc" with confirmation "abd"
        // shows the mismatch message, while a confirmation of " " shows the missing message.
        if (StringUtils.isBlank(cfmPwd)) {
            form.showPasswordConfirmationError(true, cfmPwdMissingError);
            proceed = false;
        } else if (!StringUtils.equals(newPwd, cfmPwd)) {
            form.showPasswordConfirmationError(true, pwdMismatchError);
            proceed = false;
        } else {
            form.showPasswordConfirmationError(false, null);
        }

        // validate reset code entry
        final String code = form.getResetCode();
        if (StringUtils.isBlank(code)) {
            form.showResetCodeError(true, resetCodeMissingError);
            proceed = false;
        } else {
            form.showResetCodeError(false, null);
        }

        if (proceed) {
            form.showProgress(progressMessage);
            // The returned id is kept so update can tell this request's result from other events
            // on the shared source; a second submit replaces it, and only the newer result is then
            // matched.
            requestId = userApi.resetPassword(form.getUsername(), newPwd, code);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof PasswordResetEvent) {
            final PasswordResetEvent event = (PasswordResetEvent) data;
            // Events for other requests, or any that come while nothing is pending, are ignored,
            // since equals against a null requestId is false.
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                form.dismissProgress();
                form.dismiss();
            }
        } else if (data instanceof ResetPasswordErrorEvent) {
            final ResetPasswordErrorEvent event = (ResetPasswordErrorEvent) data;
            // On failure the form stays open so the user can correct input and submit again.
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                form.dismissProgress();
                form.showError(failureMessage, event.getError());
            }
        }
    }
}
