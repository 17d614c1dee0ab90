/*
 * Collects a first and last name during registration and hands them to a listener. The views are
 * bound in onViewCreated, so the getters and error toggles work only after that point. Two
 * triggers complete the form: an editor action on the last-name field and the Done menu item. Both
 * go through onDone, which hides the keyboard and then reports the raw, untrimmed text. The role
 * argument matters only for analytics: a screen view is recorded on first creation when the role
 * is staff, compared case-insensitively.
 */
package com.valrenex.firsttouch.registration.common.basicinfo;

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
import com.valrenex.tokknox.analytics.AnalyticsHelper;

import org.apache.commons.lang3.StringUtils;

import roboguice.fragment.RoboFragment;

public class NameInputFragment extends RoboFragment {

    /**
     * Holds the role string; the only role test in this class is a case-insensitive comparison
     * with "staff".
     */
    private static final String ARGS_KEY_ROLE = "ArgsKey.Role";
    private TextInputLayout firstNameLayout;
    private EditText firstNameInput;
    private TextInputLayout lastNameLayout;
    private EditText lastNameInput;
    private Listener listener;

    public NameInputFragment() {
    }

    public static NameInputFragment newInstance(@NonNull String role) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_ROLE, role);
        NameInputFragment frag = new NameInputFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * A null listener is allowed; onDone then only hides the keyboard.
     */
    public void setListener(@Nullable Listener l) {
        listener = l;
    }

    @NonNull
    public String getFirstName() {
        // Returns the text exactly as typed, including surrounding spaces.
        return firstNameInput.getText().toString();
    }

    /**
     * Passing false clears the error and ignores the message; passing true with a null message
     * also clears it.
     */
    public void showFirstNameError(boolean on, @Nullable String message) {
        if (on) {
            firstNameLayout.setError(message);
        } else {
            firstNameLayout.setError(null);
        }
    }

    @NonNull
    public String getLastName() {
        return lastNameInput.getText().toString();
    }

    public void showLastNameError(boolean on, @Nullable String message) {
        if (on) {
            lastNameLayout.setError(message);
        } else {
            lastNameLayout.setError(null);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_input, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firstNameLayout = (TextInputLayout) view.findViewById(R.id.firstNameLayout);
        firstNameInput = (EditText) view.findViewById(R.id.firstName);

        lastNameLayout = (TextInputLayout) view.findViewById(R.id.lastNameLayout);
        lastNameInput = (EditText) view.findViewById(R.id.lastName);
        // Only the last-name field gets this listener, so only that field can complete the form
        // from the keyboard.
        lastNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled;
                // Accepts the Done or Next actions, or a hardware Enter key. The ACTION_DOWN check
                // means the matching key-up event falls through as unhandled, so one key press
                // calls onDone only once. The null check covers soft-keyboard actions that arrive
                // without a KeyEvent.
                if (EditorInfo.IME_ACTION_DONE == actionId || EditorInfo.IME_ACTION_NEXT == actionId
                        || (null != event
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction())) {
                    onDone();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        getActivity().setTitle(R.string.fragment_name_input_greeting);

        // A null savedInstanceState means first creation rather than recreation, so rotating the
        // screen does not record the view again.
        if (savedInstanceState == null && StringUtils.equalsIgnoreCase("staff", getArguments().getString(ARGS_KEY_ROLE))) {
            AnalyticsHelper.recordScreenView(getActivity(), "Coach Name", "Self Reg");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the Done item.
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

    /**
     * Uses the last-name field's window token to close the keyboard before handing control to the
     * listener.
     */
    private void onDone() {
        InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.hideSoftInputFromWindow(lastNameInput.getWindowToken(), 0);

        if (null != listener) {
            listener.onInputCompleted(this, getFirstName(), getLastName());
        }
    }

    /**
     * The listener receives the fragment itself along with both names, as returned by the getters.
     */
    public interface Listener {

        void onInputCompleted(@NonNull NameInputFragment fragment, @NonNull String firstName,
                              @NonNull String lastName);
    }
}
