/*
 * Collects a new password and its confirmation, and acts as the PasswordInputForm for a
 * PasswordUpdater. The updater is created and wired to lifecycle events in onCreate, and it
 * receives this form every time the view is built. Two paths submit the form, the Done menu item
 * and the keyboard action on the confirmation field. Both close the keyboard, clear any snackbar
 * and pass the form to the updater. The updater then validates the input and reports back through
 * the show and dismiss methods, and success reaches the host through the listener.
 */
package com.valrenex.tokknox.settings.password;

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

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

import roboguice.RoboGuice;

/**
 * Fragment for changing a password: the new password is entered twice and handed to the
 * {@link PasswordUpdater} made by {@link #createPasswordUpdater()}, by default one that changes the
 * signed-in user's own password.
 * <p/>
 * Subclasses may inflate another layout in onCreateView; it must hold the views
 * newPasswordLayout, newPasswordInput, confirmNewPasswordLayout and confirmNewPasswordInput.
 * Invoke {@link #setListener(Listener)} to be told when the password has been changed.
 */
public class ChangePasswordFragment extends RoboFragment implements PasswordInputForm {

    /**
     * The four view fields are set in onViewCreated, so the form methods the updater calls need
     * the view to exist.
     */
    private TextInputLayout newPasswordLayout;
    private EditText newPasswordInput;
    private TextInputLayout confirmPasswordLayout;
    private EditText confirmPasswordInput;
    /**
     * Created once in onCreate and kept across view re-creation.
     */
    private PasswordUpdater passwordUpdater;
    /**
     * May be null, and dismiss checks for that.
     */
    private Listener listener;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Creates the updater that changes the password; called once in onCreate.
     */
    @NonNull
    protected PasswordUpdater createPasswordUpdater() {
        // The updater is resolved from the hosting activity's injector, so subclasses can return a
        // different updater without changing the submit flow.
        return RoboGuice.getInjector(getActivity()).getInstance(UserPasswordUpdater.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The updater is made here rather than with the view, so it exists whenever the fragment
        // saves its state and its pending request id outlives recreation.
        passwordUpdater = createPasswordUpdater();
        // Lifecycle calls are forwarded only to updaters that implement ActivityLifeCycleListener,
        // which receive the saved state so they can restore it.
        if (passwordUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordUpdater).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (passwordUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordUpdater).onSaveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here, because the fragment manager adds it to the container
        // itself.
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        newPasswordLayout = (TextInputLayout) layout.findViewById(R.id.newPasswordLayout);
        newPasswordInput = (EditText) layout.findViewById(R.id.newPasswordInput);
        confirmPasswordLayout = (TextInputLayout) layout.findViewById(R.id.confirmNewPasswordLayout);
        confirmPasswordInput = (EditText) layout.findViewById(R.id.confirmNewPasswordInput);
        // Submits straight from the keyboard on the confirmation field, the last input. Done, Next
        // and a hardware Enter key-down all count, so one press submits only once.
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the action came from the soft keyboard; only a key-down Enter
                // from hardware counts.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onDoneButtonClicked();
                    return true;
                }
                // Returning false lets the system handle any other action as usual.
                return false;
            }
        });

        // Setting the form again after each view creation points the updater at the current views.
        passwordUpdater.setInputForm(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Done menu item is the second way to submit, alongside the editor action on the
        // confirmation field.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (passwordUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordUpdater).onStart();
        }
    }

    /**
     * Stops the updater observing events before the fragment itself stops.
     */
    @Override
    public void onStop() {
        if (passwordUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) passwordUpdater).onStop();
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
            // All other items go to the default handling, so the result reflects whether that
            // handled them.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Common submit path for the menu item and the keyboard action.
     */
    private void onDoneButtonClicked() {
        // hide soft input
        final InputMethodManager inputMgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window supplies a valid token, and the new-password layout is simply the
        // one used.
        inputMgr.hideSoftInputFromWindow(newPasswordLayout.getWindowToken(), 0);

        // remove any existing progress/error snackbars
        ProgressUtils.dismissCurrentSnackbar();
        // hand the input over to the password updater
        passwordUpdater.onInputCompleted(this);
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
        // Errors are shown through the activity rather than the fragment, unlike the progress
        // dialog.
        ProgressUtils.showError(getActivity(), error, message);
    }

    /**
     * Success only notifies the listener; the fragment does not remove itself. With no listener,
     * such as while the host is stopped, the notice is lost.
     */
    @Override
    public void dismiss() {
        if (listener != null) {
            listener.onPasswordChanged(this);
        }
    }

    @Override
    @Nullable
    public String getNewPassword() {
        // Returns the raw text, untrimmed; deciding whether it is blank is left to the updater.
        return newPasswordInput.getText().toString();
    }

    @Override
    public void showNewPasswordError(boolean on, @Nullable String message) {
        if (on) {
            // A null message together with on=true also clears the error, because setError(null)
            // removes it.
            newPasswordLayout.setError(message);
        } else {
            newPasswordLayout.setError(null);
        }
    }

    @Override
    @Nullable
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

    /**
     * False: this form changes the signed-in user's own password.
     */
    @Override
    public boolean isAdminPassword() {
        // The updater can read this to tell which kind of password the form is changing.
        return false;
    }

    /**
     * Listener that will be notified when the password has been changed.
     */
    public interface Listener {

        /**
         * Called when the password has been changed successfully.
         */
        void onPasswordChanged(@NonNull ChangePasswordFragment fragment);
    }
}
