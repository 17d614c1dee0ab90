/*
 * Hosts a two-step flow for adding team members inside a single fragment container. The list
 * fragment is added only on first creation. Each add request from it swaps in a new-member form
 * that sits on the back stack. A completed form pops back to the list and hands the entered
 * details to it. The memberAdded flag survives recreation through the saved state and decides
 * whether leaving with Back reports RESULT_OK. Fragment listeners are re-attached in onStart and
 * cleared in onStop, because the FragmentManager can recreate the fragments without them.
 */
package com.valrenex.gps.contacts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.valrenex.firsttouch.contacts.user.create.AddTeamMembersFragment;
import com.valrenex.firsttouch.contacts.user.create.NewTeamMemberFragment;
import com.valrenex.gps.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.ui.AlertDialogFragment;

public class AddTeamMembersActivity extends TokKnoxInjectedActivity implements AddTeamMembersFragment.Listener,
        NewTeamMemberFragment.Listener, AlertDialogFragment.OnClickListener {

    private static final String FRAGMENT_TAG_ADD_TEAM_MEMBERS = "AddMembersFrag";

    private static final String FRAGMENT_TAG_NEW_TEAM_MEMBER = "NewMemberFrag";

    private static final String STATE_KEY_MEMBER_ADDED = "StateKey.memberAdded";

    private boolean memberAdded;

    // ====================================================================================================
    // Life cycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);

        setUpAppBar(R.id.appBar);

        // On recreation the FragmentManager restores the fragment under its tag, so adding it
        // again here would stack a second copy. Only the flag is read back in that case.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Passes false under this key to the list fragment; the key must match what that
            // fragment reads.
            args.putBoolean("StateKey.showCurUser", false);

            com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment frag = new com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment();
            frag.setArguments(args);
            // This listener reference does not survive recreation; onStart sets it again on the
            // restored instance.
            frag.setListener(this);

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_ADD_TEAM_MEMBERS)
                    .commit();
        }
        else {
            // Restores the flag written in onSaveInstanceState, so a member added before a
            // rotation still yields RESULT_OK on Back.
            memberAdded = savedInstanceState.getBoolean(STATE_KEY_MEMBER_ADDED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_MEMBER_ADDED, memberAdded);
    }

    // ====================================================================================================
    // AddTeamMembersFragment.Listener implementation

    @Override
    public void onAddMember(@NonNull AddTeamMembersFragment fragment, @NonNull String role) {
        NewTeamMemberFragment frag = NewTeamMemberFragment.newInstance(role);
        frag.setListener(this);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_NEW_TEAM_MEMBER)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCompleted(@NonNull AddTeamMembersFragment fragment) {
        // Reports RESULT_OK whether or not memberAdded is set.
        setResult(RESULT_OK);
        finish();
    }

    // ====================================================================================================
    // NewTeamMemberFragment.Listener implementation

    @Override
    public void onMemberAdded(@NonNull NewTeamMemberFragment fragment, @NonNull String role, @NonNull String email,
            @Nullable String firstName, @Nullable String lastName, @Nullable String mobilePhone) {
        FragmentManager fm = getSupportFragmentManager();
        // The pop runs synchronously, so the list fragment is back in the container before the tag
        // lookup below and before addMember is called.
        fm.popBackStackImmediate();
        setTitle(R.string.activity_add_team_members_title);
        // Set before the lookup, so a later Back reports RESULT_OK even when the list fragment is
        // not found.
        memberAdded = true;

        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment frag = (com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment) fm
                .findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS);
        if (frag != null) {
            frag.addMember(role, email, firstName, lastName, mobilePhone);
        }
    }

    // ====================================================================================================
    // Overriden and Internal methods

    @Override
    protected void onStart() {
        super.onStart();

        FragmentManager fm = getSupportFragmentManager();

        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment addMbrFrag = (com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment) fm
                .findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS);
        if (addMbrFrag != null) {
            addMbrFrag.setListener(this);
        }

        NewTeamMemberFragment newMbrFrag = (NewTeamMemberFragment) fm.findFragmentByTag(FRAGMENT_TAG_NEW_TEAM_MEMBER);
        if (newMbrFrag != null) {
            newMbrFrag.setListener(this);
        }
    }

    /**
     * Clears listeners in the reverse order of onStart, so the fragments hold no reference to this
     * activity while it is stopped.
     */
    @Override
    protected void onStop() {
        FragmentManager fm = getSupportFragmentManager();

        NewTeamMemberFragment newMbrFrag = (NewTeamMemberFragment) fm.findFragmentByTag(FRAGMENT_TAG_NEW_TEAM_MEMBER);
        if (newMbrFrag != null) {
            newMbrFrag.setListener(null);
        }

        com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment addMbrFrag = (com.valrenex.firsttouch.registration.staff.teamsetup.AddTeamMembersFragment) fm
                .findFragmentByTag(FRAGMENT_TAG_ADD_TEAM_MEMBERS);
        if (addMbrFrag != null) {
            addMbrFrag.setListener(null);
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        NewTeamMemberFragment newMbrFrag = (NewTeamMemberFragment) fm.findFragmentByTag(FRAGMENT_TAG_NEW_TEAM_MEMBER);
        // The discard dialog is shown only while the form is on screen and editing has begun; in
        // every other case Back pops or finishes as usual.
        if (newMbrFrag != null && newMbrFrag.hasBeginEditing()) {
            AlertDialogFragment.newInstance(R.string.dialog_discard_changes_title, R.string.dialog_discard_changes_message,
                    R.string.action_discard, -1, android.R.string.cancel)
                    .show(fm, "DiscardDlg");
        }
        else {
            if (memberAdded) {
                setResult(RESULT_OK);
            }

            // Restores the list screen's title, in case the popped form had changed it.
            setTitle(R.string.activity_add_team_members_title);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Dialogs are told apart by their title resource, so any new dialog shown by this activity
        // needs a case here with a distinct title.
        switch (fragment.getTitleResId()) {
        case R.string.dialog_discard_changes_title:
            if (android.content.DialogInterface.BUTTON_POSITIVE == which) {
                // Calls the superclass method directly so this class's editing check is skipped
                // and the dialog is not shown again.
                super.onBackPressed();
            }
            break;

        default:
            break;
        }
    }

}
