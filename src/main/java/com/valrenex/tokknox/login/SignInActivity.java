package com.valrenex.tokknox.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.settings.ReqPwdResetCodeActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.model.event.UserLoggedInEvent;
import com.valrenex.tokknox.users.model.event.UserLoginErrorEvent;
import com.valrenex.tokknox.users.model.request.LoginRequestId;
import com.valrenex.tokknox.utils.ErrorUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.view.ImeUtils;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

/**
 * Signs a member in with email and password, then opens the organization chooser. A new coach
 * registers a club from here instead.
 */
public class SignInActivity extends TokKnoxInjectedActivity implements Observer {
    private static final int ACTIVITY_REQ_CODE_RESET_PASSWORD = 1;
    private static final int ACTIVITY_REQ_CODE_REGISTER = 2;

    @Inject private UserApi userApi;
    private LoginRequestId requestId;

    private EditText emailInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);

        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SignInActivity.this, ReqPwdResetCodeActivity.class)
                        .putExtra(ReqPwdResetCodeActivity.INTENT_KEY_EMAIL, emailInput.getText().toString()),
                        ACTIVITY_REQ_CODE_RESET_PASSWORD);
            }
        });
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(ActivityLauncher.createActivityIntentFromResourceString(SignInActivity.this,
                        R.string.appconfig_register_staff_activity_class), ACTIVITY_REQ_CODE_REGISTER);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        userApi.getEventsSource().addObserver(this);
    }

    @Override
    protected void onStop() {
        userApi.getEventsSource().deleteObserver(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ACTIVITY_REQ_CODE_RESET_PASSWORD == requestCode && RESULT_OK == resultCode && data != null) {
            emailInput.setText(data.getStringExtra(ReqPwdResetCodeActivity.INTENT_KEY_EMAIL));
            passwordInput.requestFocus();
        } else if (ACTIVITY_REQ_CODE_REGISTER == requestCode && RESULT_OK == resultCode) {
            // A finished registration leaves the coach signed in to the new team: home opens.
            startActivity(ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_home_activity_class));
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void signIn() {
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();

        if (StringUtils.isBlank(email)) {
            emailInput.setError(getString(R.string.error_msg_email_missing));
            emailInput.requestFocus();
        } else if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.error_msg_password_missing));
            passwordInput.requestFocus();
        } else {
            ImeUtils.hideInputMethodEditor(this, passwordInput);
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_sign_in);
            requestId = userApi.login(email, password);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserLoggedInEvent && ((UserLoggedInEvent) data).getRequestId().equals(requestId)) {
            requestId = null;
            ProgressUtils.dismissProgressDialog(this);

            Session.setCurrent(this, ((UserLoggedInEvent) data).getSession());
            startActivity(new Intent(this, SignInOrgActivity.class));
            finish();
        } else if (data instanceof UserLoginErrorEvent && ((UserLoginErrorEvent) data).getRequestId().equals(requestId)) {
            requestId = null;
            ProgressUtils.dismissProgressDialog(this);

            final Exception error = ((UserLoginErrorEvent) data).getError();
            if (error != null && ErrorUtils.isNetworkError(error)) {
                ProgressUtils.showError(this, R.string.error_msg_no_network);
            } else {
                ProgressUtils.showError(this, error, R.string.error_msg_sign_in_failure);
            }
        }
    }
}
