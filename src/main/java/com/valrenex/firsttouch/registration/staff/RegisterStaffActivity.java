/*
 * Runs a staff registration wizard in one activity by swapping fragments in a single container.
 * The steps are registration form, code verification, profile, club setup, team-member
 * instructions, an optional team list with a new-member form, and finally password. Each step's
 * fragment reports through a listener callback here, and the callback replaces it with the next
 * step. Listeners are reattached by tag in onStart and cleared in onStop. The verified
 * registration code lives in a field that survives recreation and feeds the club and password
 * steps. The starting step depends on which stored sessions exist, and aborting clears them.
 */
package com.valrenex.firsttouch.registration.staff;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.user.create.AddTeamMembersFragment;
import com.valrenex.firsttouch.contacts.user.create.NewTeamMemberFragment;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.RegistrationErrorFragment;
import com.valrenex.firsttouch.registration.common.basicinfo.PhoneInputFragment;
import com.valrenex.firsttouch.registration.common.basicinfo.RegistrationFormFragment;
import com.valrenex.firsttouch.registration.common.profile.ProfileInputFragment;
import com.valrenex.firsttouch.registration.common.verify.VerifyRegistrationCodeFormPresenter;
import com.valrenex.firsttouch.registration.common.verify.VerifyRegistrationCodeFragment;
import com.valrenex.firsttouch.registration.interactor.Registrant;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.firsttouch.registration.staff.clubsetup.SetUpClubFragment;
import com.valrenex.firsttouch.registration.staff.password.UpdatePasswordFragment;
import com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersInstructionFragment;
import com.valrenex.firsttouch.registration.staff.teamsetup.NewMemberFormFragment;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.settings.password.ChangePasswordFragment;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;

public class RegisterStaffActivity extends TokKnoxInjectedActivity
        implements RegistrationFormFragment.Listener, SetUpClubFragment.Listener,
            VerifyRegistrationCodeFragment.Listener, ProfileInputFragment.Listener,
            AddTeamMembersInstructionFragment.Listener,
            AddTeamMembersFragment.Listener, NewTeamMemberFragment.Listener,
            ChangePasswordFragment.Listener, AlertDialogFragment.OnClickListener {

    /**
     * Tags let onStart, onStop, onBackPressed and onNewIntent find whichever step fragment is
     * currently in the container, including after recreation.
     */
    private static final String FRAGMENT_TAG_REGISTRATION_FORM = "RegFormFrag";
    private static final String FRAGMENT_TAG_VERIFY_CODE = "VerifyCodeFrag";
    private static final String FRAGMENT_TAG_UPDATE_PROFILE = "UpdateProfileFrag";
    private static final String FRAGMENT_TAG_SET_UP_CLUB = "SetUpClubFrag";
    private static final String FRAGMENT_TAG_ADD_TEAM_MEMBERS_INSTRUCTION = "AddMembersInstrFrag";
    private static final String FRAGMENT_TAG_ADD_TEAM_MEMBERS = "AddMembersFrag";
    private static final String FRAGMENT_TAG_NEW_TEAM_MEMBER = "NewMemberFrag";
    private static final String FRAGMENT_TAG_UPDATE_PASSWORD = "UpdatePwdFrag";
    private static final String FRAGMENT_TAG_ERROR = "RegErrorFrag";

    private static final String STATE_KEY_REGISTRATION_CODE = "StateKey.regCode";

    /**
     * Receives this activity's lifecycle calls. Here it is only used to request the welcome email
     * after the password step.
     */
    @Inject
    private Registrant registrant;

    /**
     * Acts as the visible title: both setTitle overrides write into it, and the action bar title
     * is cleared in onCreate.
     */
    private TextView greeting;

    /**
     * Null until onCodeVerified runs; kept across recreation through STATE_KEY_REGISTRATION_CODE.
     */
    private String registrationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_staff);

        setUpAppBar(R.id.appBar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Emptied so the greeting view is the only title shown.
            ab.setTitle(null);
        }

        greeting = (TextView) findViewById(R.id.greeting);

        // The starting step is picked only on first creation. On recreation the FragmentManager
        // brings back the current step itself, and only the code needs restoring.
        if (savedInstanceState == null) {
            // A fresh launch that carries a data URI is refused with a toast and the activity
            // finishes. Verify links are only acted on through onNewIntent while the flow is
            // already running.
            if (getIntent().getData() == null) {
                // Check for current registration session and show appropriate fragments.
                RegistrationSession regSession = RegistrationSession.getCurrent();
                // Three cases: no registration session starts the form; a registration session
                // without an admin session resumes at code verification; both sessions present
                // shows an error instead of resuming.
                if (regSession == null) {
                    RegistrationFormFragment frag = RoboGuice.getInjector(this)
                            .getInstance(RegistrationFormFragment.class);
                    // Marks the form as staff registration for the shared form fragment.
                    frag.setRole("staff");
                    frag.setListener(this);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_REGISTRATION_FORM)
                            .commit();
                } else if (AdminSession.getCurrent() == null) {
                    verifyStep();
                } else {
                    cleanupSessions();  // don't let the user advance.
                    // regSession was read before cleanupSessions ran, so its email is still
                    // available for the message.
                    String errMsg = String.format(
                            getString(R.string.error_msg_resume_registration_format),
                            regSession.getEmail()
                    );
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer,
                                    RegistrationErrorFragment.newInstance(errMsg),
                                    FRAGMENT_TAG_ERROR)
                            .commit();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_msg_incorrect_registration_state, Toast.LENGTH_LONG
                ).show();
                finish();
            }
        } else {
            // Absent key yields null, matching the state before a code was verified.
            registrationCode = savedInstanceState.getString(STATE_KEY_REGISTRATION_CODE);
        }

        // Called on every creation, fresh or restored, with the same Bundle this activity
        // received.
        registrant.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written once a code exists; the restore path treats a missing key as null.
        if (registrationCode != null) {
            outState.putString(STATE_KEY_REGISTRATION_CODE, registrationCode);
        }

        // The registrant stores its own state into the same Bundle.
        registrant.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri data = intent.getData();
        // Accepts only a URI whose path is /verify, compared ignoring case, with a non-blank code
        // parameter. For example, a path of /VERIFY with code=1234 hands "1234" to the presenter.
        if (data != null && StringUtils.equalsIgnoreCase(data.getPath(), "/verify")) {
            String code = data.getQueryParameter("code");
            if (StringUtils.isNotBlank(code)) {
                // Nothing happens if the verify step is not the one showing or its presenter is
                // not ready.
                VerifyRegistrationCodeFragment frag =
                        (VerifyRegistrationCodeFragment) getSupportFragmentManager()
                                .findFragmentByTag(FRAGMENT_TAG_VERIFY_CODE);
                if (frag != null) {
                    VerifyRegistrationCodeFormPresenter presenter = frag.getPresenter();
                    if (presenter != null) {
                        presenter.onCodeDetected(code);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The registrant is started before any fragment can call back into this activity.
        registrant.onStart();

        // Fragments recreated by the FragmentManager are not the instances whose setListener was
        // called when their step began. Each one found by tag is given this activity again.
        FragmentManager fm = getSupportFragmentManager();

        RegistrationFormFragment regFormFrag =
                (RegistrationFormFragment) fm.findFragmentByTag(FRAGMENT_TAG_REGISTRATION_FORM);
        if (regFormFrag != null) {
            regFormFrag.setListener(this);
        }

        VerifyRegistrationCodeFragment regAdminFragment =
                (VerifyRegistrationCodeFragment) fm.findFragmentByTag(FRAGMENT_TAG_VERIFY_CODE);
        if (regAdminFragment != null) {
            regAdminFragment.setListener(this);
        }

        ProfileInputFragment profileInputFragment =
                (ProfileInputFragment) fm.findFragmentByTag(FRAGMENT_TAG_UPDATE_PROFILE);
        if (profileInputFragment != null) {
            profileInputFragment.setListener(this);
        }

        SetUpClubFragment setUpClubFragment =
                (SetUpClubFragment) fm.findFragmentByTag(FRAGMENT_TAG_SET_UP_CLUB);
        if (setUpClubFragment != null) {
            setUpClubFragment.setListener(this);
        }

        AddTeamMembersInstructionFragment addMbrInstrFrag = (AddTeamMembersInstructionFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS_INSTRUCTION);
        if (addMbrInstrFrag != null) {
            addMbrInstrFrag.setListener(this);
        }

        // Fully qualified because the imported contacts AddTeamMembersFragment has the same simple
        // name; the teamsetup class is the one stored under this tag.
        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment addMbrFrag =
                (com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment)
                        fm.findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS);
        if (addMbrFrag != null) {
            addMbrFrag.setListener(this);
        }

        NewTeamMemberFragment newMbrFrag =
                (NewTeamMemberFragment) fm.findFragmentByTag(FRAGMENT_TAG_NEW_TEAM_MEMBER);
        if (newMbrFrag != null) {
            newMbrFrag.setListener(this);
        }

        UpdatePasswordFragment updatePwdFrag =
                (UpdatePasswordFragment) fm.findFragmentByTag(FRAGMENT_TAG_UPDATE_PASSWORD);
        if (updatePwdFrag != null) {
            updatePwdFrag.setListener(this);
        }
    }

    @Override
    protected void onStop() {
        // Listeners are cleared in reverse order of onStart so no step calls into a stopped
        // activity. Then the registrant is stopped before the superclass.
        FragmentManager fm = getSupportFragmentManager();

        UpdatePasswordFragment updatePwdFrag =
                (UpdatePasswordFragment) fm.findFragmentByTag(FRAGMENT_TAG_UPDATE_PASSWORD);
        if (updatePwdFrag != null) {
            updatePwdFrag.setListener(null);
        }

        NewTeamMemberFragment newMbrFrag =
                (NewTeamMemberFragment) fm.findFragmentByTag(FRAGMENT_TAG_NEW_TEAM_MEMBER);
        if (newMbrFrag != null) {
            newMbrFrag.setListener(null);
        }

        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment addMbrFrag =
                (com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment)
                        fm.findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS);
        if (addMbrFrag != null) {
            addMbrFrag.setListener(null);
        }

        AddTeamMembersInstructionFragment addMbrInstrFrag = (AddTeamMembersInstructionFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS_INSTRUCTION);
        if (addMbrInstrFrag != null) {
            addMbrInstrFrag.setListener(null);
        }

        SetUpClubFragment setUpClubFragment =
                (SetUpClubFragment) fm.findFragmentByTag(FRAGMENT_TAG_SET_UP_CLUB);
        if (setUpClubFragment != null) {
            setUpClubFragment.setListener(null);
        }

        ProfileInputFragment profileInputFragment =
                (ProfileInputFragment) fm.findFragmentByTag(FRAGMENT_TAG_UPDATE_PROFILE);
        if (profileInputFragment != null) {
            profileInputFragment.setListener(null);
        }

        VerifyRegistrationCodeFragment regAdminFragment =
                (VerifyRegistrationCodeFragment) fm.findFragmentByTag(FRAGMENT_TAG_VERIFY_CODE);
        if (regAdminFragment != null) {
            regAdminFragment.setListener(null);
        }

        RegistrationFormFragment regFormFrag =
                (RegistrationFormFragment) fm.findFragmentByTag(FRAGMENT_TAG_REGISTRATION_FORM);
        if (regFormFrag != null) {
            regFormFrag.setListener(null);
        }

        registrant.onStop();

        super.onStop();
    }

    /**
     * PhoneInputFragment asks for the SMS permission through this activity, so the answer is
     * handed on to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The phone input lives as a child of the registration form fragment, so the result only
        // reaches it while that form is present.
        Fragment regFormFrag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_REGISTRATION_FORM);
        if (regFormFrag != null) {
            for (Fragment child : regFormFrag.getChildFragmentManager().getFragments()) {
                // The instanceof test also skips any null entries in the child fragment list.
                if (child instanceof PhoneInputFragment) {
                    child.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Three cases. The new-member form is handled first. Then any step of an active
        // registration, where BACK aborts. Otherwise the plain form, which may consume BACK
        // itself.
        FragmentManager fm = getSupportFragmentManager();

        NewTeamMemberFragment newMbrFrag =
                (NewTeamMemberFragment) fm.findFragmentByTag(FRAGMENT_TAG_NEW_TEAM_MEMBER);
        if (newMbrFrag != null) {
            // Unsaved edits ask for confirmation. Choosing discard in onClick then performs the
            // actual pop.
            if (newMbrFrag.hasBeginEditing()) {
                AlertDialogFragment.newInstance(
                        R.string.dialog_discard_changes_title,
                        R.string.dialog_discard_changes_message,
                        R.string.action_discard,
                        -1, android.R.string.cancel
                ).show(fm, "DiscardDlg");
            } else {
                // The list step set this title, and popping the new-member entry returns to that
                // list.
                setTitle(R.string.fragment_add_team_members_title);
                super.onBackPressed();
            }
        } else if (RegistrationSession.getCurrent() != null) {
            // Only handle BACK if the activity is actually handling a registration.
            SetUpClubFragment frag =
                    (SetUpClubFragment) fm.findFragmentByTag(FRAGMENT_TAG_SET_UP_CLUB);
            // Only the club step can consume BACK internally. For every other step, or when it
            // declines, the abort dialog is shown rather than leaving the activity.
            if (frag == null || !frag.handleBackPressed()) {
                AlertDialogFragment.newInstance(
                        R.string.dialog_abort_registration_title,
                        R.string.dialog_abort_registration_message,
                        R.string.action_abort,
                        -1, android.R.string.cancel
                ).show(fm, "AbortDlg");
            }
        } else {
            RegistrationFormFragment frag =
                    (RegistrationFormFragment) fm.findFragmentByTag(FRAGMENT_TAG_REGISTRATION_FORM);
            if (frag == null || !frag.handleBackPressed()) {
                // With no registration in progress, the default BACK finishes the activity.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRegistrationSubmitted(@NonNull RegistrationFormFragment fragment) {
        verifyStep();
    }

    /**
     * Used both after form submission and when onCreate resumes a saved registration. Like the
     * other steps, it is not added to the back stack, so BACK never returns to an earlier step.
     */
    private void verifyStep() {
        VerifyRegistrationCodeFragment frag = new VerifyRegistrationCodeFragment();
        frag.setListener(this);
        // The four animations are enter, exit, pop-enter and pop-exit, giving a left slide forward
        // and a right slide on pop.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_VERIFY_CODE)
                .commit();
    }

    @Override
    public void onCodeVerified(@NonNull VerifyRegistrationCodeFragment fragment,
                               @NonNull String code) {
        // Stored before the next steps read it; clubInfoInputStep and updatePasswordStep both pass
        // it on.
        this.registrationCode = code;

        updateProfileStep();
    }

    private void updateProfileStep() {
        ProfileInputFragment frag = new ProfileInputFragment();
        frag.setListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_UPDATE_PROFILE)
                .commit();
    }

    @Override
    public void onProfileUpdated(@NonNull ProfileInputFragment fragment) {
        clubInfoInputStep();
    }

    @Override
    public void onProfileUpdateSkipped(@NonNull ProfileInputFragment fragment) {
        // Skipping the profile leads to the same club step as completing it.
        clubInfoInputStep();
    }

    private void clubInfoInputStep() {
        // The code verified earlier is passed in as the fragment's argument.
        SetUpClubFragment frag = SetUpClubFragment.newInstance(registrationCode);
        frag.setListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_SET_UP_CLUB)
                .commit();
    }

    @Override
    public void onSetUpCompleted(@NonNull SetUpClubFragment fragment) {
        addTeamMembersInstructionStep();
    }

    private void addTeamMembersInstructionStep() {
        AddTeamMembersInstructionFragment frag = new AddTeamMembersInstructionFragment();
        frag.setListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_ADD_TEAM_MEMBERS_INSTRUCTION)
                .commit();
    }

    @Override
    public void onAddInApp(@NonNull AddTeamMembersInstructionFragment fragment) {
        addTeamMembersStep();
    }

    @Override
    public void onAddInDesktop(@NonNull AddTeamMembersInstructionFragment fragment) {
        // Choosing desktop skips the team-member screens and goes straight to the password step.
        updatePasswordStep();
    }

    private void addTeamMembersStep() {
        Bundle args = new Bundle();
        // The list fragment receives this flag as a creation argument.
        args.putBoolean("StateKey.showCurUser", true);
        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment frag =
                new com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment();
        frag.setArguments(args);
        frag.setListener(this);
        // Set here and restored when returning from the new-member form, in onBackPressed and
        // onMemberAdded.
        setTitle(R.string.fragment_add_team_members_title);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_ADD_TEAM_MEMBERS)
                .commit();
    }

    @Override
    public void onAddMember(@NonNull AddTeamMembersFragment fragment, @NonNull String role) {
        // Gets the emails already listed so the form can see which members exist.
        NewMemberFormFragment frag =
                NewMemberFormFragment.newInstance(role, fragment.getListedMemberEmails());
        frag.setListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_NEW_TEAM_MEMBER)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCompleted(@NonNull AddTeamMembersFragment fragment) {
        updatePasswordStep();
    }

    @Override
    public void onMemberAdded(@NonNull NewTeamMemberFragment fragment,
                              @NonNull String role, @NonNull String email,
                              @Nullable String firstName, @Nullable String lastName,
                              @Nullable String mobilePhone) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping immediately, rather than asynchronously, makes the team list fragment findable
        // by tag on the next line.
        fm.popBackStackImmediate();
        setTitle(R.string.fragment_add_team_members_title);
        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment frag =
                (com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment)
                        fm.findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS);
        if (frag != null) {
            // The new member is added to the list the user returns to.
            frag.addMember(role, email, firstName, lastName, mobilePhone);
        }
    }

    private void updatePasswordStep() {
        UpdatePasswordFragment frag = UpdatePasswordFragment.newInstance(registrationCode);
        frag.setListener(this);
        // The greeting is enlarged to 32dp for the final step; nothing in this activity sets it
        // back.
        greeting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                )
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_UPDATE_PASSWORD)
                .commit();
    }

    @Override
    public void onPasswordChanged(@NonNull ChangePasswordFragment fragment) {
        // The welcome email is requested only when an admin session exists. This activity
        // subscribes no listener, so the outcome reaches only other subscribers.
        AdminSession adminSession = AdminSession.getCurrent();
        if (adminSession != null) {
            registrant.requestWelcomeEmail(adminSession);
        }
        // Clearing the registration session ends the flow; onCreate starts at the form when no
        // registration session is current.
        RegistrationSession.setCurrent(this, null);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Both dialogs share this listener and are told apart by their title resource. A
        // non-positive button leaves the flow unchanged.
        int title = fragment.getTitleResId();
        if (R.string.dialog_abort_registration_title == title) {
            if (AlertDialog.BUTTON_POSITIVE == which) {
                // Aborting clears every session so a later launch does not resume this
                // registration.
                cleanupSessions();
                finish();
            }
        } else if (R.string.dialog_discard_changes_title == title) {
            if (AlertDialog.BUTTON_POSITIVE == which) {
                // Calls the superclass directly so this class's onBackPressed does not show the
                // discard dialog again, and the new-member entry is popped.
                super.onBackPressed();
            }
        }
    }

    /**
     * Clears the registration, admin and user sessions together. The first two decide the starting
     * step in onCreate.
     */
    private void cleanupSessions() {
        RegistrationSession.setCurrent(this, null);
        AdminSession.setCurrent(this, null);
        Session.setCurrent(this, null);
    }

    @Override
    public void setTitle(int titleId) {
        // Titles go into the greeting view instead of the action bar; greeting is assigned in
        // onCreate.
        greeting.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        greeting.setText(title);
    }
}
