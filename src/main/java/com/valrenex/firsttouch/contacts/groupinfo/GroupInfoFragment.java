/*
 * Renders one group's name, mute state and member list, and acts as the view for an injected
 * presenter. The group ID comes from the arguments set in newInstance. onViewCreated hands the
 * presenter this view and that ID, then forwards lifecycle calls when the presenter implements
 * ActivityLifeCycleListener. Menu items, confirmation dialogs, list taps and mute toggles are
 * turned into presenter calls. The presenter calls back through the view methods to update the
 * list, toggle menu items, show dialogs, progress and errors, or start other screens. Refresh,
 * dismiss and edit requests go up to the host through Listener, which may be null, so each use is
 * checked.
 */
package com.valrenex.firsttouch.contacts.groupinfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.firsttouch.contacts.groupinfo.widget.GroupMemberListAdapter;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.widget.UserListAdapter;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.PauseOnScrollListener;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupInfoFragment extends RoboFragment implements GroupInfoView, AlertDialogFragment.OnClickListener, UserListAdapter.Listener, GroupMemberListAdapter.MuteListener {

    /**
     * Carries the hide-message flag from newInstance to displayUserProfile, which passes it on to
     * the profile screen.
     */
    private static final String ARGS_KEY_HIDE_MESSAGE_OPTION = "ArgsKey.hideMsgOption";
    /**
     * Host callbacks. The host sets the listener in its onStart and clears it in onStop, so calls
     * from the presenter while stopped are dropped.
     */
    public interface Listener {

        void onRefreshGroupStarted(@NonNull GroupInfoFragment fragment);
        void onRefreshGroupCompleted(@NonNull GroupInfoFragment fragment);
        void onDismiss(@NonNull GroupInfoFragment fragment, int result);
        void onUpdateGroupRequested(@NonNull GroupInfoFragment fragment);
    }

    /**
     * Tags let onStart and onStop find confirmation dialogs again after the child fragment manager
     * restores them; onClick tells the two apart by title resource instead.
     */
    private static final String FRAGMENT_TAG_DELETE_GROUP_DIALOG = "DeleteGroupDialog";
    private static final String FRAGMENT_TAG_LEAVE_GROUP_DIALOG = "LeaveGroupDialog";

    private Listener listener;

    private GroupMemberListAdapter adapter;
    private PauseOnScrollListener scrollListener;

    /**
     * All four flags start false, so every menu action stays hidden until the presenter enables
     * it.
     */
    private boolean showEditButton;
    private boolean showEmailButton;
    private boolean showDeleteButton;
    private boolean showLeaveButton;

    /**
     * The fragment passes itself as the view on each action call, and getPresenter exposes it so
     * the activity can forward the floating button tap.
     */
    @Inject private GroupInfoPresenter presenter;

    /**
     * Keeping the ID and flag in the arguments Bundle means they survive recreation and can be
     * read back by getGroupId, onViewCreated and displayUserProfile.
     */
    public static GroupInfoFragment newInstance(@NonNull String groupId, boolean hideMessageOption) {
        Bundle args = new Bundle();
        args.putString("FragArgKeys.GroupId", groupId);
        args.putBoolean(ARGS_KEY_HIDE_MESSAGE_OPTION, hideMessageOption);
        GroupInfoFragment frag = new GroupInfoFragment();
        frag.setArguments(args);

        return frag;
    }

    public void setListener(@Nullable Listener newListener) {
        this.listener = newListener;
    }

    @Nullable
    public GroupInfoPresenter getPresenter() {
        return presenter;
    }

    /**
     * Returns null when the fragment was created without arguments.
     */
    @Nullable
    public String getGroupId() {
        Bundle args = getArguments();
        return (args != null) ? args.getString("FragArgKeys.GroupId") : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indicate that the fragment has menu options.
        setHasOptionsMenu(true);

        // Create the adapter that will fill the list of group members in the UI.
        adapter = new GroupMemberListAdapter(Collections.<UserListItem>emptyList());
        adapter.setListener(this);
        adapter.setMuteListener(this);

        // Pause image loading while the list is being scrolled
        scrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String groupId = null;

        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("FragArgKeys.GroupId");
        }

        // A fragment built without newInstance has no ID; it fails here before the presenter is
        // set up.
        if (groupId == null) {
            throw new IllegalArgumentException("Missing ID of the group in fragment arguments");
        }

        // Configure the member list.
        RecyclerView memberList = (RecyclerView) view.findViewById(android.R.id.list);
        memberList.setLayoutManager(new LinearLayoutManager(getActivity()));
        memberList.addOnScrollListener(scrollListener);
        memberList.setAdapter(adapter);

        // Set the presenter.
        presenter.setView(this);
        presenter.setGroupId(groupId);

        // Lifecycle forwarding, here and in onSaveInstanceState, onStart and onStop, happens only
        // when the presenter implements ActivityLifeCycleListener; otherwise it gets no lifecycle
        // calls.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStart();
        }

        // A dialog shown before recreation can be restored by the child fragment manager;
        // reattaching the listener here, and clearing it in onStop, routes its button clicks to
        // onClick only while started.
        AlertDialogFragment deleteDialog =
                (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DELETE_GROUP_DIALOG);
        if (deleteDialog != null) {
            deleteDialog.setListener(this);
        }

        AlertDialogFragment leaveDialog =
                (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_LEAVE_GROUP_DIALOG);
        if (leaveDialog != null) {
            leaveDialog.setListener(this);
        }
    }

    @Override
    public void onStop() {
        AlertDialogFragment deleteDialog =
                (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DELETE_GROUP_DIALOG);
        if (deleteDialog != null) {
            deleteDialog.setListener(null);
        }

        AlertDialogFragment leaveDialog =
                (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_LEAVE_GROUP_DIALOG);
        if (leaveDialog != null) {
            leaveDialog.setListener(null);
        }

        // The presenter is stopped after the dialog listeners are cleared and before the
        // superclass stop.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStop();
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_group_info, menu);
    }

    /**
     * Each show* method stores its flag and invalidates the menu, which runs this again to apply
     * all four flags.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_edit).setVisible(showEditButton);
        menu.findItem(R.id.action_email).setVisible(showEmailButton);
        menu.findItem(R.id.action_delete).setVisible(showDeleteButton);
        menu.findItem(R.id.action_leave).setVisible(showLeaveButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The four known items count as handled; any other item is left to the superclass.
        boolean handled = true;

        final int itemId = item.getItemId();
        if (R.id.action_edit == itemId) {
            presenter.onEditButtonClicked(this);
        } else if (R.id.action_delete == itemId) {
            presenter.onDeleteGroupButtonClicked(this);
        } else if (R.id.action_leave == itemId) {
            presenter.onLeaveGroupButtonClicked(this);
        } else if (R.id.action_email == itemId) {
            presenter.onEmailGroupButtonClicked(this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only the positive button acts; a cancel or any other button does nothing, and a dialog with
     * an unknown title is ignored.
     */
    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        if (R.string.dialog_leave_group_title == fragment.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                presenter.leaveGroup();
            }
        } else if (R.string.dialog_delete_group_title == fragment.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                presenter.deleteGroup();
            }
        }
    }

    /**
     * The name becomes the activity title, which the activity cleared when it was created.
     */
    @Override
    public void setGroup(@NonNull final String name, final boolean muted, @NonNull final List<? extends UserListItem> members) {
        getActivity().setTitle(name);
        adapter.setGroupMuted(muted);
        adapter.setData(members);
    }

    @Override
    public void showRefreshIndicator(final boolean show) {
        if (listener != null) {
            if (show) {
                listener.onRefreshGroupStarted(this);
            } else {
                listener.onRefreshGroupCompleted(this);
            }
        }
    }

    /**
     * This and showUnmuteButton both write the adapter's single muted flag, so the last call wins:
     * showMuteButton(true) sets muted false, showUnmuteButton(true) sets it true.
     */
    @Override
    public void showMuteButton(final boolean show) {
        adapter.setGroupMuted(!show);
    }

    @Override
    public void showUnmuteButton(final boolean show) {
        adapter.setGroupMuted(show);
    }

    @Override
    public void showEditButton(final boolean show) {
        showEditButton = show;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showDeleteGroupButton(final boolean show) {
        showDeleteButton = show;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showLeaveGroupButton(final boolean show) {
        showLeaveButton = show;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showEmailGroupButton(final boolean show) {
        showEmailButton = show;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void sendEmailToGroup(@NonNull final String[] addresses) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, addresses)
                .setType("message/rfc822");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ProgressUtils.showError(getActivity(), R.string.error_msg_email_app_missing);
        }
    }

    @Override
    public void displayUserProfile(@NonNull final String userId) {
        // The target class name comes from a string resource. If it cannot be loaded, the stack
        // trace is printed and no screen opens.
        String className = getString(R.string.appconfig_contacts_user_info_activity_class);
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        boolean hideMessageOption = false;

        // Without arguments the flag stays false, so messaging is not hidden on the profile
        // screen.
        Bundle args = getArguments();
        if (args != null) {
            hideMessageOption = args.getBoolean(ARGS_KEY_HIDE_MESSAGE_OPTION);
        }

        Intent intent = new Intent(getActivity(), clazz)
                .putExtra("FragArgKeys.UserId", userId)
                .putExtra("FragArgKeys.hideMsgOption", hideMessageOption);
        startActivity(intent);
    }

    @Override
    public void displayMessageComposer(@NonNull final String groupId, @NonNull final String groupName) {
        String className = getString(R.string.appconfig_messaging_chat_activity_class);
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // The IsGroup extra marks the other party ID as a group rather than a single user.
        Intent intent = new Intent(getActivity(), clazz)
                .putExtra("FragArgKeys.Chat.OtherPartyId", groupId)
                .putExtra("FragArgKeys.Chat.IsGroup", true)
                .putExtra("FragArgKeys.Chat.Name", groupName);
        startActivity(intent);
    }

    /**
     * The ID parameter is not used; the host reads it back through getGroupId when it opens the
     * editor.
     */
    @Override
    public void displayGroupEditor(@NonNull final String groupId) {
        if (listener != null) {
            listener.onUpdateGroupRequested(this);
        }
    }

    @Override
    public void askForDeleteGroupConfirmation() {
        AlertDialogFragment dialog =
                AlertDialogFragment.newInstance(
                        R.string.dialog_delete_group_title,
                        R.string.dialog_delete_group_message,
                        R.string.button_delete, -1,
                        android.R.string.cancel);
        // The listener is set right away for this instance; the tag lets onStart reattach it if
        // the dialog is later restored.
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_DELETE_GROUP_DIALOG);
    }

    @Override
    public void askForLeaveGroupConfirmation() {
        AlertDialogFragment dialog =
                AlertDialogFragment.newInstance(
                        R.string.dialog_leave_group_title,
                        R.string.dialog_leave_group_message,
                        R.string.button_leave, -1,
                        android.R.string.cancel);
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_LEAVE_GROUP_DIALOG);
    }

    @Override
    public void displayProgressMessage(@Nullable final String message) {
        // A message that is null or only whitespace dismisses the progress dialog; any other
        // message shows it.
        if (StringUtils.isNotBlank(message)) {
            ProgressUtils.showProgressDialog(this, message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void displayErrorMessage(@NonNull final String message, @Nullable Throwable error) {
        ProgressUtils.showError(getActivity(), error, message);
    }

    @Override
    public void displayResultMessage(@NonNull final String message, final boolean dismissView) {
        // When the view is to be dismissed, a toast replaces the in-screen result and the host is
        // asked to finish with RESULT_OK. With no listener attached, only the toast appears and
        // the screen stays open.
        if (dismissView) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onDismiss(this, Activity.RESULT_OK);
            }
        } else {
            ProgressUtils.showResult(getActivity(), message);
        }
    }

    @Override
    public void onListItemClicked(@NonNull UserListAdapter adapter, @NonNull UserListItem item) {
        presenter.onUserClicked(this, item.getUserId());
    }

    /**
     * The adapter reports the new state: true asks the presenter to mute, false to unmute.
     */
    @Override
    public void onMuteToggled(@NonNull final GroupMemberListAdapter adapter, final boolean mute) {
        if (mute) {
            presenter.onMuteButtonClicked(this);
        } else {
            presenter.onUnmuteButtonClicked(this);
        }
    }
}
