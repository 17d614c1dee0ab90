/*
 * Shows the reset password screen for one username and serves as the form that the injected
 * password resetter validates and reports back to. The username must arrive through newInstance's
 * arguments; onCreate throws without it. The fragment forwards its create (from onViewCreated),
 * save, start and stop callbacks to the resetter when it implements the lifecycle interface, and
 * registers itself as the resetter's form. The done menu item or an editor action on the reset
 * code field submits the input; on success the resetter calls dismiss, which notifies the
 * listener.
 */
package com.valrenex.tokknox.settings.passwordreset;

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

import com.google.inject.Inject;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

/**
 * Fragment for resetting user's own password.
 * <p/>
 * Invoke {@link #setListener(Listener)} to set the listener for password reset operations.
 */
public class ResetPasswordFragment extends RoboFragment
        implements PasswordResetForm {

    /**
     * Argument key for the username stored by newInstance.
     */
    private static final String ARGS_KEY_USERNAME = "ArgsKey.username";

    private String username;
    private TextInputLayout newPasswordLayout;
    private EditText newPasswordInput;
    private TextInputLayout confirmPasswordLayout;
    private EditText confirmPasswordInput;
    private TextInputLayout resetCodeLayout;
    private EditText resetCodeInput;
    /**
     * Injected, not created here; its lifecycle is driven entirely from this fragment's callbacks.
     */
    @Inject
    private PasswordResetter passwordResetter;
    /**
     * Not saved across recreation, so the host must set it again, as ResetPwdActivity does in
     * onStart; while null, a successful reset goes unreported.
     */
    private Listener listener;

    /**
     * Stores the username in the fragment arguments so it is still there when the system recreates
     * the fragment.
     */
    public static ResetPasswordFragment newInstance(@NonNull String username) {
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_USERNAME, username);
        final ResetPasswordFragment frag = new ResetPasswordFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            username = args.getString(ARGS_KEY_USERNAME);
        }
        // Fails fast when the fragment was built without newInstance, since getUsername promises a
        // non-null value.
        if (username == null) {
            throw new UnsupportedOperationException(
                    "Username is missing from fragment arguments");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded only when the resetter implements the lifecycle interface, so a pending
        // request id is saved with the fragment's own state.
        if (passwordResetter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordResetter).onSaveInstanceState(outState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        // set user name
        ((TextView) layout.findViewById(R.id.email)).setText(username);
        newPasswordLayout = (TextInputLayout) layout.findViewById(R.id.newPasswordLayout);
        newPasswordInput = (EditText) layout.findViewById(R.id.newPasswordInput);
        confirmPasswordLayout = (TextInputLayout) layout.findViewById(R.id.confirmNewPasswordLayout);
        confirmPasswordInput = (EditText) layout.findViewById(R.id.confirmNewPasswordInput);
        resetCodeLayout = (TextInputLayout) layout.findViewById(R.id.resetCodeLayout);
        resetCodeInput = (EditText) layout.findViewById(R.id.resetCodeInput);
        // Lets the keyboard submit from the last field: done, next, or an Enter key-down all act
        // like the done menu item; checking only key-down keeps one Enter press from submitting
        // twice.
        resetCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onDoneButtonClicked();
                    return true;
                }
                return false;
            }
        });

        // init password reset helper
        if (passwordResetter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordResetter).onCreate(savedInstanceState);
        }
        // Runs after the input views are looked up, so any later call the resetter makes on this
        // form finds them set.
        passwordResetter.setInputForm(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the done menu inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The resetter observes reset results only between this start and the matching stop.
        if (passwordResetter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordResetter).onStart();
        }
    }

    @Override
    public void onStop() {
        // Observation ends before the superclass stop, the reverse of the order in onStart.
        if (passwordResetter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordResetter).onStop();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (R.id.action_done == item.getItemId()) {
            onDoneButtonClicked();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Shared by the done menu item and the keyboard action on the reset code field.
     */
    private void onDoneButtonClicked() {
        // hide soft input
        final InputMethodManager inputMgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token identifies the fragment's window, so this closes the keyboard
        // whichever field has focus.
        inputMgr.hideSoftInputFromWindow(newPasswordLayout.getWindowToken(), 0);

        // remove any existing progress/error snackbars
        ProgressUtils.dismissCurrentSnackbar();
        // hand the input over to the password resetter
        passwordResetter.onInputCompleted(this);
    }

    @Override
    public void showProgress(@NonNull String message) {
        ProgressUtils.showProgressDialog(this, message);
    }

    @Override
    public void dismissProgress() {
        ProgressUtils.dismissProgressDialog(this);
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable error) {
        ProgressUtils.showError(getActivity(), error, message);
    }

    /**
     * Called by the resetter after a successful reset; with no listener attached nothing happens.
     */
    @Override
    public void dismiss() {
        if (listener != null) {
            listener.onPasswordReset(this);
        }
    }

    @Override
    @Nullable
    public String getNewPassword() {
        // Returns the field text, which is empty rather than null when nothing was typed.
        return newPasswordInput.getText().toString();
    }

    @Override
    public void showNewPasswordError(boolean on, @Nullable String message) {
        if (on) {
            newPasswordLayout.setError(message);
        } else {
            newPasswordLayout.setError(null);
        }
    }

    @Nullable
    @Override
    public String getPasswordConfirmation() {
        return confirmPasswordInput.getText().toString();
    }

    @Override
    public void showPasswordConfirmationError(boolean on, @Nullable String message) {
        if (on) {
            confirmPasswordLayout.setError(message);
        } else {
            confirmPasswordLayout.setError(null);
        }
    }

    @Override
    public boolean isAdminPassword() {
        // Always false: this form resets the user's own password.
        return false;
    }

    @NonNull
    @Override
    public String getUsername() {
        // Non-null after onCreate, which throws otherwise.
        return username;
    }

    @Nullable
    @Override
    public String getResetCode() {
        // Blank text here makes the resetter show the missing reset code error.
        return resetCodeInput.getText().toString();
    }

    @Override
    public void showResetCodeError(boolean on, @Nullable String message) {
        if (on) {
            resetCodeLayout.setError(message);
        } else {
            resetCodeLayout.setError(null);
        }
    }

    /**
     * Listener that will be notified when the password reset operation is completed.
     */
    public interface Listener {

        /**
         * Called when the password reset operation is completed successfully.
         */
        void onPasswordReset(@NonNull ResetPasswordFragment fragment);
    }
}
