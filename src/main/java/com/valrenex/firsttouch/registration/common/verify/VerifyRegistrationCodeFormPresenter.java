/*
 * Presenter contract for the code screen: it receives its form, is told when input is complete,
 * and as a detector listener also accepts codes found in SMS.
 */
package com.valrenex.firsttouch.registration.common.verify;

import android.support.annotation.NonNull;

public interface VerifyRegistrationCodeFormPresenter extends RegistrationCodeDetector.Listener {

    void setForm(@NonNull VerifyRegistrationCodeForm form);
    void onInputCompleted(@NonNull VerifyRegistrationCodeForm form);

}
