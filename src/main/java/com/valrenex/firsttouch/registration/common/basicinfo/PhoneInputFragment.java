/*
 * Collects an email, its confirmation, a mobile phone number and a choice to detect the
 * verification code from SMS. The title greets the user by the first name from the arguments. On
 * first creation, the email and phone fields are prefilled from the current RegistrationSession.
 * The Done menu item calls onDone. When the SMS switch is on, onDone requires the RECEIVE_SMS
 * permission: it either reports at once, shows an explanation dialog, or requests the permission.
 * In the last case, onRequestPermissionsResult sets the switch to match the outcome and then
 * reports. Trimmed field values and the switch state reach the caller through the listener, and
 * the show*Error methods place messages on each field's layout.
 */
package com.valrenex.firsttouch.registration.common.basicinfo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.view.ImeUtils;

import org.apache.commons.lang3.StringUtils;

import roboguice.fragment.RoboFragment;

public class PhoneInputFragment extends RoboFragment {

    /**
     * Request code used to match the RECEIVE_SMS permission result; any other code is passed to
     * the superclass.
     */
    private static final int PERMISSION_REQ_RECEIVE_SMS = 1;
    private static final String ARGS_KEY_FIRST_NAME = "ArgsKey.firstName";
    private static final String ARGS_KEY_ROLE = "ArgsKey.Role";
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private TextInputLayout confirmEmailLayout;
    private EditText confirmEmailInput;
    private TextInputLayout phoneLayout;
    private EditText phoneInput;
    private SwitchCompat detectSmsSwitch;
    private Listener listener;

    public PhoneInputFragment() {
    }

    public static PhoneInputFragment newInstance(@NonNull String role, @NonNull String firstName) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_ROLE, role);
        args.putString(ARGS_KEY_FIRST_NAME, firstName);
        PhoneInputFragment frag = new PhoneInputFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_input, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the greeting format with the first name passed to newInstance.
        getActivity().setTitle(String.format(getString(R.string.user_greeting_format), getArguments().getString(ARGS_KEY_FIRST_NAME)));

        emailLayout = (TextInputLayout) view.findViewById(R.id.emailLayout);
        emailInput = (EditText) view.findViewById(R.id.email);

        confirmEmailLayout = (TextInputLayout) view.findViewById(R.id.confirmEmailLayout);
        confirmEmailInput = (EditText) view.findViewById(R.id.confirmEmail);

        phoneLayout = (TextInputLayout) view.findViewById(R.id.phoneLayout);
        phoneInput = (EditText) view.findViewById(R.id.mobilePhone);

        detectSmsSwitch = (SwitchCompat) view.findViewById(R.id.detectSmsSwitch);
        // The switch is hidden below API 23 (M), the level that introduced runtime permission
        // requests.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            detectSmsSwitch.setVisibility(View.GONE);
        }

        // Runs only on first creation, so restored user edits are not overwritten by session
        // values. A null session leaves the fields empty.
        if (null == savedInstanceState) {
            RegistrationSession session = RegistrationSession.getCurrent();
            if (null != session) {
                emailInput.setText(session.getEmail());
                phoneInput.setText(session.getMobilePhone());
            }

            if (StringUtils.equalsIgnoreCase("staff", getArguments().getString(ARGS_KEY_ROLE))) {
                AnalyticsHelper.recordScreenView(getActivity(), "Coach Email", "Self Reg");
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        if (R.id.action_done == item.getItemId()) {
            onDone();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (PERMISSION_REQ_RECEIVE_SMS == requestCode) {
            // An empty grantResults array, as happens when the request is interrupted, counts as
            // denied. The switch is updated first, so the isDetectCodeFromSms call that follows
            // reports the actual outcome.
            detectSmsSwitch.setChecked(grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]);
            listener.onInputCompleted(this, getEmail(), getEmailConfirmation(), getMobilePhone(), isDetectCodeFromSms());
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void onDone() {
        ImeUtils.hideInputMethodEditor(getActivity(), phoneInput);
        // There are three outcomes: the switch is off, so false is reported; the permission is
        // already held, so true is reported; or the permission is missing, so a dialog or request
        // is shown instead.
        if (detectSmsSwitch.isChecked()) {
            int selfPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS);
            if (PackageManager.PERMISSION_GRANTED != selfPermission) {
                // When a rationale should be shown, only the explanation dialog appears, and the
                // listener is not called from this branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECEIVE_SMS)) {
                    // explain to user first
                    AlertDialogFragment.newInstance(R.string.dialog_explain_phone_input_sms_permission_title, R.string.dialog_explain_phone_input_sms_permission_message, android.R.string.ok, -1, -1)
                            .show(getChildFragmentManager(), "ExplainDlg");

                } else {
                    // request permission
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSION_REQ_RECEIVE_SMS);
                }

            } else if (null != listener) {
                // The permission is already granted, so true is reported directly without a
                // request.
                listener.onInputCompleted(this, getEmail(), getEmailConfirmation(), getMobilePhone(), true);
            }
        } else if (null != listener) {
            // With the switch off, no permission check happens and false is reported.
            listener.onInputCompleted(this, getEmail(), getEmailConfirmation(), getMobilePhone(), false);
        }
    }

    @NonNull
    public String getEmail() {
        return emailInput.getText().toString().trim();
    }

    public void showEmailError(boolean on, @Nullable String message) {
        if (on) {
            emailLayout.setError(message);
        } else {
            emailLayout.setError(null);
        }
    }

    public String getEmailConfirmation() {
        return confirmEmailInput.getText().toString().trim();
    }

    public void showEmailConfirmationError(boolean on, @Nullable String message) {
        // Same on/off behavior as the other error toggles: false clears the error and ignores the
        // message.
        confirmEmailLayout.setError(on ? message : null);
    }

    @NonNull
    public String getMobilePhone() {
        return phoneInput.getText().toString().trim();
    }

    public void showMobilePhoneError(boolean on, @Nullable String message) {
        if (on) {
            phoneLayout.setError(message);
        } else {
            phoneLayout.setError(null);
        }
    }

    /**
     * Reads the live switch state, which onRequestPermissionsResult may have just changed.
     */
    public boolean isDetectCodeFromSms() {
        return detectSmsSwitch.isChecked();
    }

    /**
     * Both email entries are passed separately, so the listener can compare them itself.
     */
    public interface Listener {

        void onInputCompleted(@NonNull PhoneInputFragment fragment, @NonNull String email,
                              @NonNull String confirmedEmail, @NonNull String mobilePhone, boolean detectCodeFromSms);
    }
}
