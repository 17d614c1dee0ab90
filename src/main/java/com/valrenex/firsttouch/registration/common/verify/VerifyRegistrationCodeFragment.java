/*
 * Fragment that shows the verification-code field and serves as the form for a presenter chosen by
 * the session role. Only the staff role is handled: it gets a staff registrant from the injector,
 * sets whether it listens for SMS, and forwards save, start and stop to it when it is a lifecycle
 * listener. Submission comes from a keyboard action or the Done menu item, and both end in onDone,
 * which hides the keyboard and asks the presenter to validate. dismiss reports the entered code to
 * the listener.
 */
package com.valrenex.firsttouch.registration.common.verify;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.firsttouch.registration.staff.verify.StaffRegistrant;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;

public class VerifyRegistrationCodeFragment extends RoboFragment implements VerifyRegistrationCodeForm {


    private EditText passwordInput;
    private TextInputLayout passwordLayout;

    /**
     * Set in onCreate and non-null afterwards, because any other role throws there.
     */
    private VerifyRegistrationCodeFormPresenter presenter;

    /**
     * Optional; dismiss sends a notification only when it is set.
     */
    private Listener listener;


    public interface Listener {
        void onCodeVerified(@NonNull VerifyRegistrationCodeFragment fragment, @NonNull String verificationCode);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable
    public VerifyRegistrationCodeFormPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final RegistrationSession regSession = RegistrationSession.getCurrent();
        final String role = regSession.getRole();

        // The role comparison ignores case, so "Staff" or "STAFF" also selects the staff
        // registrant.
        if( StringUtils.equalsIgnoreCase("staff", role) ) {
            StaffRegistrant registrant = RoboGuice.getInjector(getActivity()).getInstance(StaffRegistrant.class);
            registrant.setDetectCode(regSession.isListenForSms());
            // The registrant's onCreate is called here directly; the later forwarding covers only
            // save, start and stop.
            registrant.onCreate(savedInstanceState);
            this.presenter = registrant;
        } else {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        // The fragment is set as the form before its view exists, so form methods that touch views
        // work only after onViewCreated.
        presenter.setForm(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Forwards only when the presenter implements the lifecycle interface; the same check
        // guards start and stop.
        if( this.presenter instanceof ActivityLifeCycleListener ) {
            ActivityLifeCycleListener lfc = (ActivityLifeCycleListener)this.presenter;
            lfc.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Done item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_registration_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(R.string.fragment_verify_registration_code_title);

        TextView instructionView = (TextView) view.findViewById(R.id.instruction1);
        // The format string receives the session email first and the mobile phone second.
        instructionView.setText(
                String.format(
                        getString(R.string.fragment_verify_registration_code_instruction1_format),
                        RegistrationSession.getCurrent().getEmail(),
                        RegistrationSession.getCurrent().getMobilePhone())
        );

        passwordLayout = (TextInputLayout) view.findViewById( R.id.passwordLayout );
        passwordInput = (EditText) view.findViewById( R.id.password );
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Done, Next and a hardware Enter all submit. Only ACTION_DOWN counts, so one
                // Enter press submits once rather than on both the down and up events.
                if( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                        (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    onDone();
                    return true;
                }
                return false;
            }
        });

        // Records the screen view only on first creation, not when the fragment is recreated from
        // saved state.
        if( savedInstanceState == null ) {
            if( StringUtils.equalsIgnoreCase("staff", RegistrationSession.getCurrent().getRole()) ) {
                AnalyticsHelper.recordScreenView(getActivity(), "Coach Passcode", "Self Reg");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if( this.presenter instanceof ActivityLifeCycleListener ) {
            ActivityLifeCycleListener lfc = (ActivityLifeCycleListener)this.presenter;
            lfc.onStart();
        }
    }

    @Override
    public void onStop() {
        // The presenter stops before super.onStop, so the SMS receiver is unregistered while the
        // fragment is still started.
        if( this.presenter instanceof ActivityLifeCycleListener ) {
            ActivityLifeCycleListener lfc = (ActivityLifeCycleListener)this.presenter;
            lfc.onStop();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if( R.id.action_done == item.getItemId() ) {
            onDone();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void onDone() {
        // Hides the keyboard and any current snackbar before validation, so the field error or
        // progress dialog that follows is visible.
        InputMethodManager imeMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

        ProgressUtils.dismissCurrentSnackbar();

        presenter.onInputCompleted(this);
    }


    @Nullable
    @Override
    public String getVerificationCode() {
        // Returns the field's text, which is empty rather than null when nothing was typed.
        return passwordInput.getText().toString();
    }

    @Override
    public void setVerificationCode(@Nullable String verificationCode) {
        passwordInput.setText(verificationCode);
    }

    @Override
    public void showVerificationCodeError(boolean show, @Nullable String message) {
        if( show ) {
            passwordLayout.setError(message);
        } else {
            passwordLayout.setError(null);
        }
    }

    @Override
    public void showProgress(boolean show, @Nullable String message) {
        if( show ) {
            // A null message is shown as an empty string in the dialog.
            ProgressUtils.showProgressDialog(this, message == null ? "" : message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable throwable) {
        ProgressUtils.showError(getActivity(), throwable, message);
    }

    @Override
    public void showInformation(@NonNull String message) {
        ProgressUtils.showResult(getActivity(), message);
    }

    @Override
    public void dismiss() {
        // Hands the listener whatever is in the field at the moment the presenter ends the screen.
        final String verificationCode = getVerificationCode();
        if( verificationCode != null && this.listener != null ) {
            listener.onCodeVerified(this, verificationCode);
        }
    }
}
