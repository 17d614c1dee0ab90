/*
 * Runs a two-step registration flow inside a child fragment container: a name step, then an email
 * and phone step, each checked by an injected presenter before the flow moves on. The presenter
 * reads field values and sends error, progress and completion back through the RegistrationForm
 * methods. Those methods find the step fragments by tag and return null, false or do nothing when
 * that step is absent. setRole must be called before the view is created, and the listener set
 * with setListener receives the final success. Child listeners are attached in onStart and cleared
 * in onStop, and lifecycle calls reach the presenter only when it implements
 * ActivityLifeCycleListener.
 */
package com.valrenex.firsttouch.registration.common.basicinfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.RegistrationErrorFragment;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

import org.apache.commons.lang3.StringUtils;

public class RegistrationFormFragment extends RoboFragment
    implements RegistrationForm,
        NameInputFragment.Listener,
        PhoneInputFragment.Listener {

  /**
   * Receives the outcome once the presenter reports a successful registration through dismiss.
   */
  public interface Listener {
    void onRegistrationSubmitted(@NonNull RegistrationFormFragment fragment);
  }

  /**
   * These tags let lifecycle code and presenter callbacks find the step fragments again, including
   * ones the child fragment manager restored after recreation.
   */
  private static final String FRAGMENT_TAG_NAME_INPUT = "NameInputFrag";
  private static final String FRAGMENT_TAG_PHONE_INPUT = "PhoneInputFrag";
  private static final String FRAGMENT_TAG_ERROR = "ErrorFrag";

  @Inject
  private RegistrationFormPresenter presenter;
  /**
   * May be null, in which case a successful registration is not reported to anyone.
   */
  private Listener listener;
  private String role;

  public void setRole(@NonNull String role) {
    this.role = role;
  }

  public void setListener(@Nullable Listener listener) {
    this.listener = listener;
  }

  /**
   * Returns true after going back one step and false when only the first step is on the back
   * stack, so the host can handle back itself. The first step is a back stack entry too, so a
   * count of 2 (name plus phone) pops to the name step, while a count of 1 returns false.
   */
  public boolean handleBackPressed() {
    boolean handled = true;
    FragmentManager fm = this.getChildFragmentManager();
    if (fm.getBackStackEntryCount() > 1) {
      fm.popBackStack();
    }
    else {
      handled = false;
    }
    return handled;
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_registration_form, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A blank role, meaning null, empty or whitespace only, fails fast here because the step
    // fragments are created with it.
    if (StringUtils.isBlank(this.role)) {
      throw new UnsupportedOperationException("Must call setRole() before onViewCreated()");
    }
    // Runs only on a fresh creation, because after a restore the child fragment manager re-adds
    // the saved steps and adding one again would duplicate it.
    if (savedInstanceState == null) {
      this.getChildFragmentManager().beginTransaction()
          .setCustomAnimations(
              R.anim.slide_in_right, R.anim.slide_out_left,
              R.anim.slide_in_left, R.anim.slide_out_right)
          .add(
              R.id.fragmentContainer, NameInputFragment.newInstance(this.role), FRAGMENT_TAG_NAME_INPUT)
          .addToBackStack(null)
          .commit();
    }
    // The form is handed over before the presenter's onCreate so that any callback it triggers
    // already has a target.
    this.presenter.setForm(this);
    if (this.presenter instanceof ActivityLifeCycleListener) {
      ((ActivityLifeCycleListener) this.presenter).onCreate(savedInstanceState);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.presenter instanceof ActivityLifeCycleListener) {
      ((ActivityLifeCycleListener) this.presenter).onSaveInstanceState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    FragmentManager fm = this.getChildFragmentManager();
    // Listeners are not restored with the fragments, so they are set again on every start. Either
    // step may be absent, depending on how far the flow has gone.
    NameInputFragment nameInputFragment =
        (NameInputFragment) fm.findFragmentByTag(FRAGMENT_TAG_NAME_INPUT);
    if (nameInputFragment != null) {
      nameInputFragment.setListener(this);
    }
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) fm.findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    if (phoneInputFragment != null) {
      phoneInputFragment.setListener(this);
    }
    if (this.presenter instanceof ActivityLifeCycleListener) {
      ((ActivityLifeCycleListener) this.presenter).onStart();
    }
  }

  @Override
  public void onStop() {
    // The presenter stops first so that no result arrives after the child listeners below are
    // cleared.
    if (this.presenter instanceof ActivityLifeCycleListener) {
      ((ActivityLifeCycleListener) this.presenter).onStop();
    }

    FragmentManager fm = this.getChildFragmentManager();
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) fm.findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    if (phoneInputFragment != null) {
      phoneInputFragment.setListener(null);
    }
    NameInputFragment nameInputFragment =
        (NameInputFragment) fm.findFragmentByTag(FRAGMENT_TAG_NAME_INPUT);
    if (nameInputFragment != null) {
      nameInputFragment.setListener(null);
    }
    super.onStop();
  }

  @Override
  public void onInputCompleted(@NonNull NameInputFragment fragment,
                               @NonNull String firstName,
                               @NonNull String lastName) {
    // Both validators run without short-circuiting, so both fields show their current error state
    // at once.
    boolean firstNameOk = this.presenter.validateFirstName(this, firstName);
    boolean lastNameOk = this.presenter.validateLastName(this, lastName);
    if (firstNameOk && lastNameOk) {
      PhoneInputFragment frag = PhoneInputFragment.newInstance(this.role, firstName);
      // Set directly because this new step did not exist when onStart attached listeners.
      frag.setListener(this);
      // Replaces the name step and records it on the back stack, so back returns to the names.
      this.getChildFragmentManager().beginTransaction()
          .setCustomAnimations(
              R.anim.slide_in_right, R.anim.slide_out_left,
              R.anim.slide_in_left, R.anim.slide_out_right)
          .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_PHONE_INPUT)
          .addToBackStack(null)
          .commit();
    }
  }

  @Override
  public void onInputCompleted(@NonNull PhoneInputFragment fragment,
                               @NonNull String email,
                               @NonNull String emailConfirmation,
                               @NonNull String mobilePhone,
                               boolean detectCodeBySms) {
    // Both checks run so email and phone errors are updated together.
    boolean emailOk = this.presenter.validateEmail(this, email, emailConfirmation);
    boolean phoneOk = this.presenter.validateMobilePhone(this, mobilePhone);
    if (emailOk && phoneOk) {
      // Clears any snackbar left from an earlier retryable error before a new attempt starts.
      ProgressUtils.dismissCurrentSnackbar();

      // The presenter reads the values back through the getters below, not from these parameters.
      this.presenter.onInputCompleted(this);
    }
  }

  //-----------------------------------------------------------------------------------------------
  // PRESENTER CALLS BACK TO THESE METHODS
  //-----------------------------------------------------------------------------------------------

  @Override
  @NonNull
  public String getRole() {
    // Falls back to an empty string to keep the non-null contract if setRole was never called.
    return this.role != null ? this.role : "";
  }

  @Override
  @Nullable
  public String getFirstName() {
    NameInputFragment nameInputFragment =
        (NameInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_NAME_INPUT);
    // Null when the name step is not in the child fragment manager.
    return nameInputFragment != null ? nameInputFragment.getFirstName() : null;
  }

  @Override
  public void showFirstNameError(boolean on, @Nullable String message) {
    NameInputFragment nameInputFragment =
        (NameInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_NAME_INPUT);
    if (nameInputFragment != null) {
      nameInputFragment.showFirstNameError(on, message);
    }
  }

  @Override
  @Nullable
  public String getLastName() {
    NameInputFragment nameInputFragment =
        (NameInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_NAME_INPUT);
    return nameInputFragment != null ? nameInputFragment.getLastName() : null;
  }

  @Override
  public void showLastNameError(boolean on, @Nullable String message) {
    NameInputFragment nameInputFragment =
        (NameInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_NAME_INPUT);
    if (nameInputFragment != null) {
      nameInputFragment.showLastNameError(on, message);
    }
  }

  @Override
  @Nullable
  public String getEmail() {
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    return phoneInputFragment != null ? phoneInputFragment.getEmail() : null;
  }

  @Override
  public void showEmailError(boolean on, @Nullable String message) {
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    if (phoneInputFragment != null) {
      phoneInputFragment.showEmailError(on, message);
    }
  }

  @Override
  public void showEmailConfirmationError(boolean on, @Nullable String message) {
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    if (phoneInputFragment != null) {
      phoneInputFragment.showEmailConfirmationError(on, message);
    }
  }

  @Override
  @Nullable
  public String getMobilePhone() {
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    return phoneInputFragment != null ? phoneInputFragment.getMobilePhone() : null;
  }

  @Override
  public void showMobilePhoneError(boolean on, @Nullable String message) {
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    if (phoneInputFragment != null) {
      phoneInputFragment.showMobilePhoneError(on, message);
    }
  }

  @Override
  public boolean isDetectCodeFromSms() {
    PhoneInputFragment phoneInputFragment =
        (PhoneInputFragment) this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PHONE_INPUT);
    // False when the phone step is absent.
    return phoneInputFragment != null && phoneInputFragment.isDetectCodeFromSms();
  }

  @Override
  public void showProgress(boolean on, @Nullable String message) {
    if (on) {
      // A null message is shown as an empty string.
      ProgressUtils.showProgressDialog(this, message != null ? message : "");
    }
    else {
      ProgressUtils.dismissProgressDialog(this);
    }
  }

  @Override
  public void showError(@NonNull String message, @Nullable Throwable error, boolean canRetry) {
    // A retryable error is shown over the current step, so the entered values remain for another
    // submit.
    if (canRetry) {
      ProgressUtils.showError(this.getActivity(), error, message);
    }
    else {
      FragmentManager fm = this.getChildFragmentManager();
      // Pops everything up to and including the first entry, which clears both steps and requires
      // at least one entry. The error screen is then added without a back stack entry, so
      // handleBackPressed afterwards sees zero entries and returns false.
      fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      fm.beginTransaction()
          .replace(R.id.fragmentContainer, RegistrationErrorFragment.newInstance(message), FRAGMENT_TAG_ERROR)
          .commit();
    }
  }

  @Override
  public void dismiss() {
    // With no listener, success is not passed on.
    if (this.listener != null) {
      this.listener.onRegistrationSubmitted(this);
    }
  }
}
