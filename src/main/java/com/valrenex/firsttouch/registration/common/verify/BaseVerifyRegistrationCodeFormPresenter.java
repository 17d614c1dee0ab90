/*
 * Shared presenter logic for the registration-code screen. It checks the code typed into a form,
 * shows a progress message, and passes the current session's email and the code to a subclass's
 * login. It also follows the host's lifecycle: when detection is enabled and RECEIVE_SMS is
 * granted, it registers an SMS receiver in onStart and unregisters it in onStop. setForm must be
 * called before the form is used, and onCodeDetected is left to subclasses.
 */
package com.valrenex.firsttouch.registration.common.verify;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseVerifyRegistrationCodeFormPresenter implements VerifyRegistrationCodeFormPresenter, ActivityLifeCycleListener {



    /**
     * Holds the application context taken from the constructor argument; both the permission check
     * and receiver registration use it.
     */
    private final Context context;

    /**
     * Both messages are resolved once, at construction, from the caller's resources.
     */
    private final String codeMissingMessage;
    private final String progressMessage;

    private VerifyRegistrationCodeForm form;
    /**
     * Read only in onStart, so it must be set before the host starts for detection to apply to
     * that start.
     */
    private boolean detectCode;

    /**
     * Created together with codeDetector on the first qualifying onStart and reused for every
     * later registration.
     */
    private IntentFilter intentFilter;
    private RegistrationCodeDetector codeDetector;



    protected BaseVerifyRegistrationCodeFormPresenter(@NonNull Context context ) {
        this.context = context.getApplicationContext();
        Resources res = context.getResources();
        codeMissingMessage = res.getString( R.string.error_msg_verification_code_missing );
        progressMessage = res.getString( R.string.progress_msg_sign_in );
    }

    @Nullable
    protected VerifyRegistrationCodeForm getForm() {
        return form;
    }

    public void setForm(@NonNull VerifyRegistrationCodeForm form) {
        this.form = form;
    }

    @NonNull
    protected Context getContext() {
        return context;
    }

    public void setDetectCode(boolean detectCode) {
        this.detectCode = detectCode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // NOP
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // NOP
    }

    @Override
    public void onStart() {
        // When detection is off or the permission is missing, nothing is registered and onStop
        // later finds nothing to undo.
        if( !detectCode || PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) )
            return;

        // The detector is built lazily, once, with this presenter as its listener.
        if( codeDetector == null ) {
            codeDetector = new RegistrationCodeDetector(this);
            final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                intentFilter = new IntentFilter(SMS_RECEIVED);
            } else {
                intentFilter = new IntentFilter(SMS_RECEIVED);
            }
        }

        context.registerReceiver(codeDetector, intentFilter);
        // The flag tells onStop whether unregisterReceiver is due, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        codeDetector.setRegistered(true);
    }

    @Override
    public void onStop() {
        if( codeDetector != null && codeDetector.isRegistered() ) {
            context.unregisterReceiver(codeDetector);
            codeDetector.setRegistered(false);
        }
    }

    @Override
    public void onInputCompleted(@NonNull VerifyRegistrationCodeForm form) {
        String verificationCode = form.getVerificationCode();
        // Blank input, such as null, "" or "   ", shows the missing-code error on the field and
        // stops here.
        if( StringUtils.isBlank(verificationCode) ) {
            form.showVerificationCodeError(true, codeMissingMessage);
        } else {
            // Clears any earlier field error and shows sign-in progress before login is called;
            // nothing in this class hides the progress again.
            form.showVerificationCodeError(false, null);
            form.showProgress(true, progressMessage);

            // The email comes from the current registration session, not from the form.
            final RegistrationSession regSession = RegistrationSession.getCurrent();
            login(regSession.getEmail(), verificationCode);
        }
    }

    /**
     * Subclasses sign in with the session email and a code already known to be non-blank.
     */
    protected abstract void login(@NonNull String emailAddress, @NonNull String verificationCode);
}
