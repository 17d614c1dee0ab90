/*
 * Checks registration fields and submits them through a Registrant, then matches the asynchronous
 * result to the request it started. The checks only reject blank values and a mismatched email
 * confirmation, turning each field's error on or off on the form. onInputCompleted stores a
 * RegistrationSession and keeps the returned request id. That id survives recreation through the
 * saved Bundle, and results carrying any other id are ignored. This presenter subscribes to the
 * Registrant only between onStart and onStop.
 */
package com.valrenex.firsttouch.registration.common.basicinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.interactor.RegisterRequestId;
import com.valrenex.firsttouch.registration.interactor.Registrant;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.TokKnoxApiException;

import org.apache.commons.lang3.StringUtils;

public class RegistrationFormPresenterImpl
    implements RegistrationFormPresenter, ActivityLifeCycleListener, Registrant.Listener {

  private static final String STATE_KEY_REQUEST_ID = "RegFormPresenter.StateKey.reqId";

  private final Context context;
  private final Registrant registrant;
  private RegistrationForm form;
  /**
   * Null when no registration is pending, and compared against the id passed to each result
   * callback.
   */
  private RegisterRequestId requestId;

  @Inject
  public RegistrationFormPresenterImpl(@NonNull Context context, @NonNull Registrant registrant) {
    // Used only for strings and session storage, so the application context is enough and does not
    // tie this presenter to one activity.
    this.context = context.getApplicationContext();
    this.registrant = registrant;
  }

  @Override
  public void setForm(@NonNull RegistrationForm form) {
    this.form = form;
  }

  //-----------------------------------------------------------------------------------------------
  // ACTIVITY LIFECYCLE
  //-----------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Restores the pending id so that a result arriving after recreation still matches.
      this.requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
    }
    this.registrant.onCreate(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    if (requestId != null) {
      outState.putParcelable(STATE_KEY_REQUEST_ID, requestId);
    }
    this.registrant.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    // Subscribes before starting the Registrant, and onStop reverses the order.
    this.registrant.subscribe(this);
    this.registrant.onStart();
  }

  @Override
  public void onStop() {
    this.registrant.onStop();
    this.registrant.unsubscribe(this);
  }

  //-----------------------------------------------------------------------------------------------
  // VALIDATION
  //-----------------------------------------------------------------------------------------------

  @Override
  public boolean validateFirstName(@NonNull RegistrationForm form, @Nullable String firstName) {
    boolean valid = false;
    // isBlank treats null, "" and whitespace such as "  " as missing.
    if (StringUtils.isBlank(firstName)) {
      form.showFirstNameError(true, this.context.getString(R.string.error_msg_first_name_missing));
    }
    else {
      form.showFirstNameError(false, null);
      valid = true;
    }
    return valid;
  }

  @Override
  public boolean validateLastName(@NonNull RegistrationForm form, @Nullable String lastName) {
    boolean valid = false;
    if (StringUtils.isBlank(lastName)) {
      form.showLastNameError(true, this.context.getString(R.string.error_msg_last_name_missing));
    }
    else {
      form.showLastNameError(false, null);
      valid = true;
    }
    return valid;
  }

  @Override
  public boolean validateEmail(@NonNull RegistrationForm form,
                               @Nullable String email,
                               @Nullable String emailConfirmation) {
    // Starts true and both checks always run, so both the email and confirmation errors are
    // updated.
    boolean valid = true;
    if (StringUtils.isBlank(email)) {
      form.showEmailError(true, this.context.getString(R.string.error_msg_email_missing));
      valid = false;
    }
    else {
      form.showEmailError(false, null);
    }
    if (!StringUtils.equals(email, emailConfirmation)) {
      form.showEmailConfirmationError(
          true, this.context.getString(R.string.error_msg_email_confirmation_mismatch));
      valid = false;
    }
    else {
      form.showEmailConfirmationError(false, null);
    }
    return valid;
  }

  @Override
  public boolean validateMobilePhone(@NonNull RegistrationForm form, @Nullable String mobilePhone) {
    boolean valid = false;
    if (StringUtils.isBlank(mobilePhone)) {
      form.showMobilePhoneError(
          true, this.context.getString(R.string.error_msg_mobile_phone_missing));
    } else {
      form.showMobilePhoneError(false, null);
      valid = true;
    }
    return valid;
  }

  //-----------------------------------------------------------------------------------------------
  // INPUT
  //-----------------------------------------------------------------------------------------------

  @Override
  public void onInputCompleted(@NonNull RegistrationForm form) {
    // Progress shows until one of the result callbacks turns it off.
    form.showProgress(true, this.context.getString(R.string.progress_msg_register_user));

    String firstName = form.getFirstName();
    String lastName = form.getLastName();
    String email = form.getEmail();
    String mobilePhone = form.getMobilePhone();

    // The session is stored before the request so the success callback can update its state.
    RegistrationSession.setCurrent(this.context,
        new RegistrationSession(
            form.getRole(), firstName, lastName, email, mobilePhone,
            form.isDetectCodeFromSms()));

    // Kept so the result callbacks can recognize their own request.
    this.requestId = this.registrant.registerAdmin(firstName, lastName, email, mobilePhone);
  }

  //-----------------------------------------------------------------------------------------------
  // Registrant.Listener
  //-----------------------------------------------------------------------------------------------

  @Override
  public void onAdminRegistered(@NonNull Registrant registrant, @NonNull RegisterRequestId requestId) {
    if (requestId.equals(this.requestId)) {
      // Cleared so a repeated delivery of the same result is ignored.
      this.requestId = null;
      // Relies on the session stored by onInputCompleted still being current.
      RegistrationSession regSession = RegistrationSession.getCurrent();
      regSession.setState(RegistrationSession.State.ADMIN_REGISTERED);
      RegistrationSession.setCurrent(this.context, regSession);
      this.form.showProgress(false, null);
      this.form.dismiss();
    }
  }

  @Override
  public void onRegisterAdminError(@NonNull Registrant registrant,
                                   @NonNull RegisterRequestId requestId,
                                   @Nullable Throwable error) {
    if (requestId.equals(this.requestId)) {
      this.requestId = null;
      // On failure the stored session is discarded.
      RegistrationSession.setCurrent(this.context, null);
      boolean canRetry = true;
      String message = this.context.getString(R.string.error_msg_register_user);
      // An already existing user can't be fixed by retrying.
      if (error != null && error instanceof TokKnoxApiException &&
          StringUtils.equalsIgnoreCase("User Exists", ((TokKnoxApiException) error).getErrorMessage())) {
        canRetry = false;
        // The message names the email carried on the request id.
        message = String.format(
            this.context.getString(R.string.fragment_register_admin_user_exists_format),
            requestId.getEmail());
      }
      this.form.showProgress(false, null);
      // Passing false makes the form replace both steps with the error screen.
      this.form.showError(message, error, canRetry);
    }
  }

  /**
   * Welcome email results are not handled by this presenter.
   */
  @Override
  public void onWelcomeEmailRequested(@NonNull Registrant registrant, @NonNull RequestId requestId) {
  }

  @Override
  public void onRequestWelcomeEmailError(@NonNull Registrant registrant,
                                         @NonNull RequestId requestId,
                                         @Nullable Throwable error) {
  }
}
