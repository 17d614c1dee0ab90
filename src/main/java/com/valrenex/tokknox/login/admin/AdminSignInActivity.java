/*
 * Android screen that implements the admin login form. A ViewSwitcher's second child holds the
 * instruction and credential fields, and an options menu offers Done and Help. Lifecycle calls are
 * forwarded to the injected presenter. Both the password field's keyboard action and Done hide the
 * keyboard and hand submission to the presenter. The screen finishes with RESULT_OK only when the
 * presenter finds that the admin administers the current org.
 */
package com.valrenex.tokknox.login.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.support.SendFeedbackActivity;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.view.ImeUtils;

import org.apache.commons.lang3.StringUtils;

public class AdminSignInActivity extends TokKnoxInjectedActivity implements AdminLoginForm {

    @Inject
    private AdminLoginFormPresenter presenter;

    private ViewSwitcher viewSwitcher;
    private TextView instruction;
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private TextInputLayout passwordLayout;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_sign_in);
        setUpAppBar(R.id.appBar);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        instruction = (TextView) findViewById(R.id.instruction);
        emailLayout = (TextInputLayout) findViewById(R.id.emailLayout);
        emailInput = (EditText) findViewById(R.id.email);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordLayout);
        passwordInput = (EditText) findViewById(R.id.password);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Submits on the Done or Next IME action, or on a hardware Enter key-down. The
                // matching key-up is left unhandled, so one press submits once.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) ||
                        ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    onDone();

                    handled = true;
                }
                return handled;
            }
        });

        // The presenter gets the saved state before the form is attached. The form is then set
        // before onStart, which follows onCreate.
        presenter.onCreate(savedInstanceState);
        presenter.setForm(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        presenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        presenter.onStart();
    }

    @Override
    protected void onStop() {
        // The presenter stops and unsubscribes before the activity's own onStop runs.
        presenter.onStop();

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.simple_done_with_help, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Done is visible only while child 1, the fields, is displayed. showInputFields
        // invalidates the menu after each switch so this runs again.
        menu.findItem(R.id.action_done).setVisible((viewSwitcher != null) && (1 == viewSwitcher.getDisplayedChild()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        final int itemId = item.getItemId();
        if (R.id.action_done == itemId) {
            onDone();
        } else if (R.id.action_help == itemId) {
            startActivity(new Intent(this, SendFeedbackActivity.class));
        } else {
            // Items that are not Done or Help go to the superclass, and its answer is returned.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void onDone() {
        // hide software keyboard
        ImeUtils.hideInputMethodEditor(this, passwordInput);

        presenter.onSubmitButtonClicked();
    }

    @Nullable
    @Override
    public String getUsername() {
        // The text is trimmed, so whitespace-only input reaches the presenter as empty and is
        // reported as missing.
        return emailInput.getText().toString().trim();
    }

    @Override
    public void showUsernameError(boolean show, @Nullable String error) {
        // A null error clears the field's error display, whatever message was passed.
        emailLayout.setError(show ? error : null);
    }

    @Nullable
    @Override
    public String getPassword() {
        // The password is trimmed as well, so surrounding spaces are not part of the value sent to
        // sign-in.
        return passwordInput.getText().toString().trim();
    }

    @Override
    public void showPasswordError(boolean show, @Nullable String error) {
        passwordLayout.setError(show ? error : null);
    }

    @Override
    public void setInstruction(@NonNull String instruction) {
        this.instruction.setText(instruction);
    }

    @Override
    public void showInputFields(boolean show) {
        // Child 0 is the waiting view and child 1 holds the fields. Switching only when the
        // displayed child differs stops repeated calls from cycling the switcher. Each switch
        // refreshes the menu so Done's visibility follows.
        if (show && (viewSwitcher.getDisplayedChild() == 0)) {
            viewSwitcher.showNext();

            supportInvalidateOptionsMenu();
        } else if (!show && (1 == viewSwitcher.getDisplayedChild())) {
            viewSwitcher.showPrevious();

            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void showProgress(boolean show, @Nullable String msg) {
        if (show) {
            // Showing with a blank message displays nothing. Hiding always dismisses any progress
            // dialog.
            if (StringUtils.isNotBlank(msg)) {
                ProgressUtils.showProgressDialog(this, msg);
            }
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showError(@NonNull String msg, @Nullable Throwable error) {
        // The message and throwable are passed on together, and either may be reported.
        ProgressUtils.showError(this, error, msg);
    }

    @Override
    public void dismiss() {
        // RESULT_OK tells the caller that the admin check passed before the screen closes.
        setResult(RESULT_OK);
        finish();
    }

}
