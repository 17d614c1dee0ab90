/*
 * Instruction screen that lets the user choose between adding team members in the app or on the
 * desktop and reports the choice to a Listener. The in-app button calls the listener at once. The
 * desktop button first shows a confirmation dialog as a child fragment, and only that dialog's
 * positive button reports the desktop choice. The dialog's listener is attached in onStart and
 * detached in onStop, so a dialog restored with the fragment calls back into the current instance.
 */
package com.valrenex.firsttouch.registration.staff.teamsetup;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.tokknox.ui.AlertDialogFragment;

public class AddTeamMembersInstructionFragment extends Fragment implements AlertDialogFragment.OnClickListener {

     /**
      * Implemented by the host; each callback passes this fragment so one listener can tell which
      * instance fired.
      */
     public interface Listener {
        void onAddInApp(@NonNull AddTeamMembersInstructionFragment fragment);
        void onAddInDesktop(@NonNull AddTeamMembersInstructionFragment fragment);
    }

    /**
     * Tag under which the desktop dialog is added to the child fragment manager; onStart and
     * onStop find it again by this tag.
     */
    private static final String FRAGMENT_TAG_ADD_IN_DESKTOP = "FragmentAddInDesktop";

    private Listener listener;

    /**
     * With a null listener the buttons still respond, but no choice is reported.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_team_members_instruction, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(R.string.fragment_add_team_members_instruction_title);

        view.findViewById(R.id.addInAppButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onAddInAppButtonClicked();
            }
        });
        view.findViewById(R.id.addInDesktopButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onAddInDesktopButtonClicked();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog the child fragment manager has restored is found here and pointed back at this
        // instance.
        AlertDialogFragment frag = (AlertDialogFragment) getChildFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_ADD_IN_DESKTOP);
        if (frag != null) {
            frag.setListener(this);
        }
    }

    @Override
    public void onStop() {
        // Detaching while stopped keeps the dialog from calling into a stopped fragment.
        AlertDialogFragment frag = (AlertDialogFragment) getChildFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_ADD_IN_DESKTOP);
        if (frag != null) {
            frag.setListener(null);
        }
        super.onStop();
    }

    private void onAddInAppButtonClicked() {
        if (listener != null) {
            listener.onAddInApp(this);
        }
    }

    private void onAddInDesktopButtonClicked() {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                R.string.dialog_add_member_in_desktop_title,
                R.string.dialog_add_member_in_desktop_message,
                android.R.string.ok, -1, android.R.string.cancel);
        fragment.setListener(this);
        fragment.show(getChildFragmentManager(), FRAGMENT_TAG_ADD_IN_DESKTOP);
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // The title resource identifies which dialog was clicked, and only the positive button
        // counts; cancelling does nothing.
        if (R.string.dialog_add_member_in_desktop_title == fragment.getTitleResId() &&
                AlertDialog.BUTTON_POSITIVE == which && listener != null) {
            listener.onAddInDesktop(this);
        }
    }


}
