package com.valrenex.firsttouch.registration.staff.verify;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.common.verify.BaseVerifyRegistrationCodeFormPresenter;
import com.valrenex.firsttouch.registration.common.verify.VerifyRegistrationCodeForm;
import com.valrenex.tokknox.admin.interactor.AdminSignInRequestId;
import com.valrenex.tokknox.admin.interactor.SignInAssistant;
import com.valrenex.tokknox.app.request.RequestId;

/**
 * Verifies a staff registration: the code sent to the newly registered admin is their initial
 * password, so a successful admin sign-in with it proves the code and leaves the admin session
 * that the later steps (club setup) need.
 */
public class StaffRegistrant extends BaseVerifyRegistrationCodeFormPresenter implements SignInAssistant.Subscriber {

    private static final String STATE_KEY_REQUEST_ID = "StaffRegistrant.StateKey.reqId";

    private final SignInAssistant signInAssistant;
    private final String failureMessage;

    /**
     * Id of the sign-in in flight; null when none is pending. Results for any other id are
     * ignored.
     */
    private AdminSignInRequestId signInReqId;

    @Inject
    public StaffRegistrant(@NonNull Context context, @NonNull SignInAssistant signInAssistant) {
        super(context);
        this.signInAssistant = signInAssistant;
        failureMessage = context.getResources().getString(R.string.error_msg_sign_in_failure);
    }

    /**
     * Restores the pending sign-in id, and lets the assistant reattach its pending request.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            signInReqId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
        }
        signInAssistant.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (signInReqId != null) {
            outState.putParcelable(STATE_KEY_REQUEST_ID, signInReqId);
        }
        signInAssistant.onSaveInstanceState(outState);
    }

    /**
     * Subscribes before starting the assistant so a result delivered on start is not missed.
     */
    @Override
    public void onStart() {
        super.onStart();
        signInAssistant.subscribe(this);
        signInAssistant.onStart();
    }

    /**
     * Reverse of onStart.
     */
    @Override
    public void onStop() {
        signInAssistant.onStop();
        signInAssistant.unsubscribe(this);
        super.onStop();
    }

    /**
     * Signs in as the registered admin with the verification code as the password.
     */
    @Override
    protected void login(@NonNull String emailAddress, @NonNull String verificationCode) {
        signInReqId = signInAssistant.signIn(emailAddress, verificationCode);
    }

    /**
     * A code read from an SMS or a verification link is put in the form and submitted as if the
     * user had typed it.
     */
    @Override
    public void onCodeDetected(@NonNull String verificationCode) {
        VerifyRegistrationCodeForm form = getForm();
        if (form != null) {
            form.setVerificationCode(verificationCode);
            onInputCompleted(form);
        }
    }

    @Override
    public void onSignedIn(@NonNull SignInAssistant assistant, @NonNull AdminSignInRequestId reqId) {
        if (reqId.equals(signInReqId)) {
            signInReqId = null;

            VerifyRegistrationCodeForm form = getForm();
            if (form != null) {
                form.showProgress(false, null);
                form.dismiss();
            }
        }
    }

    @Override
    public void onSignInError(@NonNull SignInAssistant assistant, @NonNull AdminSignInRequestId reqId,
                              @Nullable Throwable cause) {
        if (reqId.equals(signInReqId)) {
            signInReqId = null;

            VerifyRegistrationCodeForm form = getForm();
            if (form != null) {
                form.showProgress(false, null);
                form.showError(failureMessage, cause);
            }
        }
    }

    /**
     * No sign-out is ever requested here.
     */
    @Override
    public void onSignedOut(@NonNull SignInAssistant assistant, @NonNull RequestId reqId) {
    }

    @Override
    public void onSignOutError(@NonNull SignInAssistant assistant, @NonNull RequestId reqId,
                               @Nullable Throwable cause) {
    }
}
