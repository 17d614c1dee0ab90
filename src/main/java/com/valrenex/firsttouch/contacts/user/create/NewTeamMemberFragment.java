/*
 * Shows a form for adding one team member in a given role (staff, family or player) and passes the
 * entered details to a listener. The role comes from the arguments built by newInstance and sets
 * the activity title. onViewCreated wires the form views, then gives the injected presenter a
 * roster retriever, its saved state and this fragment as its form, in that order. The presenter
 * then drives the screen through the form methods: it moves past the first ViewSwitcher child to
 * the input fields, fills or reads the fields, and shows progress and errors. Finally it calls
 * dismiss, which reports the trimmed values to the listener.
 */
package com.valrenex.firsttouch.contacts.user.create;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.users.interactor.RosterRetriever;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.view.ImeUtils;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;

public class NewTeamMemberFragment extends RoboFragment implements NewMemberForm {
    /**
     * Request code for the contact picker; onActivityResult handles this code itself and passes
     * every other code to the superclass.
     */
    private static final int REQ_CODE_IMPORT_CONTACT = 1;
    protected static final String ARGS_KEY_ROLE = "ArgsKey.role";

    /**
     * Called when the presenter calls dismiss; each string arrives trimmed, so a blank optional
     * field comes through as an empty string.
     */
    public interface Listener {
        void onMemberAdded(@NonNull NewTeamMemberFragment fragment,
                           @NonNull String role, @NonNull String email,
                           @Nullable String firstName,
                           @Nullable String lastName, @Nullable String phoneNumber);
    }

    private ViewSwitcher viewSwitcher;
    private EditText emailInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText phoneInput;
    private TextInputLayout emailLayout;

    @Inject
    private NewMemberFormPresenter presenter;

    private String role;
    private Listener listener;

    /**
     * The role is stored in the arguments so onCreate can read it back, including when the
     * fragment is recreated.
     */
    public static NewTeamMemberFragment newInstance(@NonNull String role) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_ROLE, role);

        NewTeamMemberFragment frag = new NewTeamMemberFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments role stays null, and a missing key gives an empty string; neither
        // matches a case in onViewCreated, so the fragment fails there.
        if (args != null) {
            this.role = args.getString(ARGS_KEY_ROLE, "");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state belongs to the presenter; the fragment itself keeps only the role, which
        // already lives in the arguments.
        presenter.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_team_member, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen view is recorded only on first creation, not when the view is rebuilt from
        // saved state.
        if (null == savedInstanceState) {
            AnalyticsHelper.recordScreenView(getActivity(), "Coach Add Member", "Contacts");
        }

        int resId;
        // Maps the role to the title string; only these three roles are accepted, and any other
        // value throws before the views are wired.
        switch (role) {
            case "staff":
                resId = R.string.fragment_add_team_members_add_staff_button_label;
                break;
            case "family":
                resId = R.string.fragment_add_team_members_add_family_button_label;
                break;
            case "player":
                resId = R.string.fragment_add_team_members_add_player_button_label;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported role " + role);
        }

        getActivity().setTitle(resId);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        emailLayout = (TextInputLayout) view.findViewById(R.id.emailLayout);
        emailInput = (EditText) view.findViewById(R.id.email);
        firstNameInput = (EditText) view.findViewById(R.id.firstName);
        lastNameInput = (EditText) view.findViewById(R.id.lastName);
        phoneInput = (EditText) view.findViewById(R.id.mobilePhone);
        // The phone field is the last input, so its IME next or done action, or an Enter key press
        // on key down, submits the form like the done menu item; returning true consumes the
        // event.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null &&
                    KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                    KeyEvent.ACTION_DOWN == event.getAction())) {
                    onDone();
                    handled = true;
                }

                return handled;
            }
        });

        // The presenter receives its retriever and its restored state before this fragment is
        // attached to it as the form.
        presenter.setRosterRetriever(createRosterRetriever());
        presenter.onCreate(savedInstanceState);
        presenter.setForm(this);
    }

    @NonNull
    protected RosterRetriever createRosterRetriever() {
        return RoboGuice.getInjector(getActivity()).getInstance(RosterRetriever.class);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        // The presenter stops before the fragment's own onStop, the reverse of the order in
        // onStart.
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_new_team_member, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both items stay hidden while the ViewSwitcher shows its first child and appear once
        // showInputFields has moved past it and invalidated the menu.
        menu.findItem(R.id.action_done).setVisible(viewSwitcher.getDisplayedChild() != 0);
        menu.findItem(R.id.action_import_contact).setVisible(viewSwitcher.getDisplayedChild() != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (R.id.action_done == item.getItemId()) {
            onDone();
        } else if (R.id.action_import_contact == item.getItemId()) {
            // Asks the system to pick a contact email entry; the returned Uri is handed to the
            // presenter in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI).setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            startActivityForResult(intent, REQ_CODE_IMPORT_CONTACT);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_IMPORT_CONTACT == requestCode) {
            // A cancelled pick or a result without a Uri is ignored and leaves the fields
            // unchanged.
            if (Activity.RESULT_OK == resultCode) {
                Uri contactUri = data.getData();
                if (contactUri != null) {
                    presenter.onImportContact(this, contactUri);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when any of the four fields holds non-whitespace text; the null checks make it return
     * false before onViewCreated has found the views.
     */
    public boolean hasBeginEditing() {
        return (emailInput != null && StringUtils.isNotBlank(emailInput.getText())) ||
               (firstNameInput != null && StringUtils.isNotBlank(firstNameInput.getText())) ||
               (lastNameInput != null && StringUtils.isNotBlank(lastNameInput.getText())) ||
               (phoneInput != null && StringUtils.isNotBlank(phoneInput.getText()));
    }

    private void onDone() {
        // Hides the soft keyboard, then hands submission to the presenter.
        ImeUtils.hideInputMethodEditor(getActivity(), emailInput);
        presenter.onSubmitButtonClicked(this);
    }

    @NonNull
    @Override
    public String getOrgId() {
        return Session.getCurrent().getOrgId();
    }

    @NonNull
    @Override
    public String getRole() {
        return role;
    }

    @Nullable
    @Override
    public String getEmail() {
        // The text is trimmed, so whitespace-only input reads as an empty string; the other three
        // getters work the same way.
        return emailInput.getText().toString().trim();
    }

    @Override
    public void setEmail(@Nullable String email) {
        emailInput.setText(email);
    }

    @Override
    public void showEmailInputError(boolean show, @Nullable String message) {
        // Passing null to setError clears the error, so show false removes any message.
        emailLayout.setError(show ? message : null);
    }

    @Nullable
    @Override
    public String getFirstName() {
        return firstNameInput.getText().toString().trim();
    }

    @Override
    public void setFirstName(@Nullable String firstName) {
        firstNameInput.setText(firstName);
    }

    @Nullable
    @Override
    public String getLastName() {
        return lastNameInput.getText().toString().trim();
    }

    @Override
    public void setLastName(@Nullable String lastName) {
        lastNameInput.setText(lastName);
    }

    @Nullable
    @Override
    public String getPhoneNumber() {
        return phoneInput.getText().toString().trim();
    }

    @Override
    public void setPhoneNumber(@Nullable String phoneNumber) {
        phoneInput.setText(phoneNumber);
    }

    @Override
    public void showInputFields() {
        // The switcher advances only from the first child, so repeated calls leave the input
        // fields in place; the menu is then invalidated so onPrepareOptionsMenu shows the done and
        // import items.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showProgress(boolean show, @Nullable String message) {
        if (show) {
            ProgressUtils.showProgressDialog(this, message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showErrorMessage(@NonNull String message, @Nullable Throwable error) {
        ProgressUtils.showError(getActivity(), error, message);
    }

    /**
     * The fragment is not removed here; this only reports the current field values to the
     * listener, if one is set.
     */
    @Override
    public void dismiss() {
        if (listener != null) {
            listener.onMemberAdded(this, role, getEmail(), getFirstName(), getLastName(), getPhoneNumber());
        }
    }
}
