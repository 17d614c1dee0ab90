/*
 * Contract the form fragment uses: setForm gives the presenter a target for later asynchronous
 * callbacks, each validate method updates that field's error on the form and returns whether the
 * value passed, and onInputCompleted starts submission.
 */
package com.valrenex.firsttouch.registration.common.basicinfo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface RegistrationFormPresenter {

  void setForm(@NonNull RegistrationForm form);
  boolean validateFirstName(@NonNull RegistrationForm form, @Nullable String firstName);
  boolean validateLastName(@NonNull RegistrationForm form, @Nullable String lastName);
  boolean validateEmail(@NonNull RegistrationForm form,
                        @Nullable String email,
                        @Nullable String emailConfirmation);
  boolean validateMobilePhone(@NonNull RegistrationForm form, @Nullable String mobilePhone);
  void onInputCompleted(@NonNull RegistrationForm form);
}
