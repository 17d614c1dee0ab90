/*
 * Shows one group's details on a GroupInfoView and turns the view's button clicks into group
 * requests. Activity lifecycle calls are passed on to whichever repositories and updater also
 * listen to the lifecycle. Between onStart and onStop the presenter observes their events and
 * matches each event's request ID against the IDs it is waiting for. Group and user loads run in
 * two rounds, first with a true flag and then with false, and the member list is built only once
 * both a group and a user map exist. Mute, unmute, delete and leave share the single
 * blockingRequest slot, which survives recreation through the instance-state Bundle.
 */
package com.valrenex.firsttouch.contacts.groupinfo;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.firsttouch.contacts.groupinfo.viewmodel.GroupMemberItem;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.config.AppFeatureQuerier;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.app.request.StringRequestId;
import com.valrenex.tokknox.groups.interactor.GroupRepository;
import com.valrenex.tokknox.groups.interactor.GroupUpdater;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMembersRequestId;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMuteRequestId;
import com.valrenex.tokknox.users.interactor.UserRepository;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.viewmodel.UserFormatter;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

/**
 * Callers must call setView and setGroupId before onStart, because onStart and refreshGroup use
 * both without a null check.
 */
public class GroupInfoPresenterImpl implements GroupInfoPresenter, ActivityLifeCycleListener, Observer {

    private final Resources resources;

    private final UserRepository userRepo;
    private final GroupRepository groupRepo;
    private final GroupUpdater groupUpdater;

    private final UserFormatter userFormatter;
    private final Comparator<UserListItem> memberComparator;
    private final AppFeatureQuerier featureQuerier;

    private GroupInfoView view;
    private String groupId;
    private Group group;
    /**
     * Stays null until the first user load succeeds; entries are later merged by user ID, never
     * cleared.
     */
    private Map<String, GroupMemberItem> members; //user ID to group member

    /**
     * Holds the one pending user-started request; a second click before the result arrives
     * overwrites it, so only the latest request's result is matched.
     */
    private RequestId blockingRequest;
    private static final String STATE_KEY_BLOCKING_REQUEST =
        "GroupInfoPresenterImpl.StateKey.blockingReq";

    /**
     * Each ID is non-null only while that load is in flight; the two flags record that the first,
     * flagged round is over.
     */
    private CachingRequestId getGroupReqId, getUsersReqId;
    private boolean cachedGroupLoaded, cachedNamesLoaded;

    @Inject
    public GroupInfoPresenterImpl(@NonNull Context context,
                                  @NonNull UserRepository userRepo,
                                  @NonNull GroupRepository groupRepo,
                                  @NonNull GroupUpdater groupUpdater,
                                  @NonNull UserFormatter userFormatter,
                                  @NonNull UserListItemComparator comparator,
                                  @NonNull AppFeatureQuerier featureQuerier) {
        resources = context.getResources();
        this.userRepo = userRepo;
        this.groupRepo = groupRepo;
        this.groupUpdater = groupUpdater;
        this.userFormatter = userFormatter;
        memberComparator = comparator;
        this.featureQuerier = featureQuerier;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onCreate(savedInstanceState);
        }
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onCreate(savedInstanceState);
        }
        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onCreate(savedInstanceState);
        }

        // Restoring the pending request ID lets a result that arrives after the Activity is
        // recreated still be matched in update.
        if (savedInstanceState != null) {
            blockingRequest = savedInstanceState.getParcelable(STATE_KEY_BLOCKING_REQUEST);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onSaveInstanceState(outState);
        }
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onSaveInstanceState(outState);
        }
        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onSaveInstanceState(outState);
        }

        if (blockingRequest != null) {
            outState.putParcelable(STATE_KEY_BLOCKING_REQUEST, blockingRequest);
        }
    }

    @Override
    public void onStart() {
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onStart();
        }
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onStart();
        }
        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onStart();
        }

        // Events are only observed from here until onStop, so results delivered while stopped are
        // not seen by this presenter.
        userRepo.getEventSource().addObserver(this);
        groupRepo.subscribe(this);
        groupUpdater.subscribe(this);

        // A load starts only when there is no data and no request in flight, so a restart with
        // loaded data does not reload.
        if (group == null && getGroupReqId == null) {
            refreshGroup();
        }

        if (members == null && getUsersReqId == null) {
            // The flag is true until the first user round ends by success or cache miss, and false
            // after that.
            getUsersReqId = userRepo.getAll(Session.getCurrent(), !cachedNamesLoaded);
            view.showRefreshIndicator(true);
        }
    }

    @Override
    public void onStop() {
        // Teardown runs in the reverse order of onStart: unsubscribe first, then stop the
        // collaborators.
        groupUpdater.unsubscribe(this);
        groupRepo.unsubscribe(this);
        userRepo.getEventSource().deleteObserver(this);

        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onStop();
        }
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onStop();
        }
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onStop();
        }
    }

    /**
     * Also called after a mute or unmute succeeds, so the view picks up the group's new state.
     */
    private void refreshGroup() {
        getGroupReqId = groupRepo.get(Session.getCurrent(), groupId, !cachedGroupLoaded);
        view.showRefreshIndicator(true);
    }

    @Override
    public void setView(@NonNull GroupInfoView view) {
        // If both group and members are already loaded, a newly attached view is filled at once.
        this.view = view;
        notifyViewIfDataReady();
    }

    @Override
    public void setGroupId(@NonNull String id) {
        groupId = id;
    }

    @Override
    public void onMuteButtonClicked(@NonNull GroupInfoView view) {
        // The progress message is cleared again by onGroupMuted or onMuteGroupError when the
        // result arrives.
        view.displayProgressMessage(resources.getString(R.string.progress_msg_mute_group));
        blockingRequest = groupUpdater.setMute(Session.getCurrent(), groupId, true);
    }

    @Override
    public void onUnmuteButtonClicked(@NonNull GroupInfoView view) {
        view.displayProgressMessage(resources.getString(R.string.progress_msg_unmute_group));
        blockingRequest = groupUpdater.setMute(Session.getCurrent(), groupId, false);
    }

    @Override
    public void onEditButtonClicked(@NonNull GroupInfoView view) {
        view.displayGroupEditor(groupId);
    }

    @Override
    public void onEmailGroupButtonClicked(@NonNull GroupInfoView view) {
        // Does nothing until users have loaded.
        if (members != null) {
            List<String> emails = new ArrayList<>(group.getMemberIds().size());

            for (String id : group.getMemberIds()) {
                GroupMemberItem item = members.get(id);
                // Members with no loaded user are skipped, so three member IDs with two known
                // users give two addresses.
                if (item != null) {
                    emails.add(item.getEmail());
                }
            }

            view.sendEmailToGroup(emails.toArray(new String[emails.size()]));
        }
    }

    @Override
    public void onDeleteGroupButtonClicked(@NonNull GroupInfoView view) {
        view.askForDeleteGroupConfirmation();
    }

    @Override
    public void deleteGroup() {
        view.displayProgressMessage(resources.getString(R.string.progress_msg_delete_group));
        blockingRequest = groupRepo.delete(Session.getCurrent(), groupId);
    }

    @Override
    public void onLeaveGroupButtonClicked(@NonNull GroupInfoView view) {
        view.askForLeaveGroupConfirmation();
    }

    @Override
    public void leaveGroup() {
        view.displayProgressMessage(resources.getString(R.string.progress_msg_leave_group));

        // Leaving is sent as removing a member set that holds only the current user's ID; its
        // result comes back as an UpdateGroupMembersRequestId.
        HashSet<String> myId = new HashSet<>();
        myId.add(Session.getCurrent().getUserId());
        blockingRequest = groupUpdater.deleteMembers(Session.getCurrent(), groupId, myId);
    }

    @Override
    public void onMessageGroupButtonClicked(@NonNull GroupInfoView view) {
        if (group != null) {
            view.displayMessageComposer(groupId, group.getDisplayName());
        }
    }

    @Override
    public void onUserClicked(@NonNull GroupInfoView view, @NonNull String userId) {
        view.displayUserProfile(userId);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Each event is routed by comparing its request ID with the group load, then the users
        // load, then the blocking request; events for other IDs are ignored.
        if (data instanceof SuccessEvent) {
            SuccessEvent event = (SuccessEvent) data;
            RequestId request = event.getRequestId();

            // Two-round load: a success with cachedGroupLoaded false sets the flag and issues
            // get(..., false), yet the first result is still shown; the second success clears
            // getGroupReqId. For example, the first round shows a group, the second replaces it
            // and the refresh indicator goes off.
            if (request.equals(getGroupReqId)) {
                if (!cachedGroupLoaded) {
                    cachedGroupLoaded = true;
                    getGroupReqId =
                        groupRepo.get(Session.getCurrent(), groupId, false);
                } else {
                    getGroupReqId = null;
                }

                onGroupLoaded((Group) event.getResult());
            } else if (request.equals(getUsersReqId)) {
                if (!cachedNamesLoaded) {
                    cachedNamesLoaded = true;
                    getUsersReqId = userRepo.getAll(Session.getCurrent(), false);
                } else {
                    getUsersReqId = null;
                }

                onUsersLoaded((List<User>) event.getResult());
            } else if (request.equals(blockingRequest)) {
                // The slot is cleared before handling, so a new action started from a result
                // callback is not wiped out.
                blockingRequest = null;

                if (request instanceof UpdateGroupMuteRequestId) {
                    if (((UpdateGroupMuteRequestId) request).isMute()) {
                        onGroupMuted();
                    } else {
                        onGroupUnmuted();
                    }
                    // The local muted flag is already set by the handler above; the reload brings
                    // the server copy.
                    refreshGroup();
                } else if (request instanceof UpdateGroupMembersRequestId) {
                    onLeftGroup();
                } else if (request instanceof StringRequestId) {
                    onGroupDeleted();
                }
            }
        } else if (data instanceof FailureEvent) {
            FailureEvent event = (FailureEvent) data;
            RequestId request = event.getRequestId();

            // A failure in either round ends that load with no retry; data from an earlier round
            // stays shown.
            if (request.equals(getGroupReqId)) {
                onLoadGroupError(event.getError());
                getGroupReqId = null;
            } else if (request.equals(getUsersReqId)) {
                onLoadUsersError(event.getError());
                getUsersReqId = null;
            } else if (request.equals(blockingRequest)) {
                blockingRequest = null;

                if (request instanceof UpdateGroupMuteRequestId) {
                    if (((UpdateGroupMuteRequestId) request).isMute()) {
                        onMuteGroupError(event.getError());
                    } else {
                        onUnmuteGroupError(event.getError());
                    }
                } else if (request instanceof UpdateGroupMembersRequestId) {
                    onLeaveGroupError(event.getError());
                } else if (request instanceof StringRequestId) {
                    onDeleteGroupError(event.getError());
                }
            }
        } else if (data instanceof CacheMissEvent) {
            // A cache miss shows nothing and goes straight to the second round, flag set, just as
            // a first-round success would.
            CacheMissEvent event = (CacheMissEvent) data;
            if (event.getRequestId().equals(getGroupReqId)) {
                cachedGroupLoaded = true;
                getGroupReqId =
                    groupRepo.get(Session.getCurrent(), groupId, false);
            } else if (event.getRequestId().equals(getUsersReqId)) {
                cachedNamesLoaded = true;
                getUsersReqId = userRepo.getAll(Session.getCurrent(), false);
            }
        }
    }

    private void onGroupLoaded(Group loadedGroup) {
        group = loadedGroup;
        notifyViewIfDataReady();
    }

    private void onLoadGroupError(Throwable error) {
        if (view != null) {
            view.displayErrorMessage(resources.getString(R.string.error_msg_load_group), error);
            // The indicator stays on only while the user load is still pending.
            view.showRefreshIndicator(getUsersReqId != null);
        }
    }

    private void onUsersLoaded(List<User> users) {
        // The map is created once; the second round overwrites entries with the same user ID, and
        // users missing from it keep their earlier entry.
        if (members == null) {
            members = new HashMap<>();
        }

        for (User u : users) {
            GroupMemberItem item = new GroupMemberItem(u.getUserId(), u.getEmail());
            item.setName(userFormatter.formatName(u));
            item.setDescription(userFormatter.formatDescription(u));
            members.put(u.getUserId(), item);
        }

        notifyViewIfDataReady();
    }

    private void onLoadUsersError(Throwable error) {
        if (view != null) {
            view.displayErrorMessage(
                resources.getString(R.string.error_msg_load_group_members), error);
            view.showRefreshIndicator(getGroupReqId != null);
        }
    }

    private void notifyViewIfDataReady() {
        // Both the group and the user map are needed; whichever arrives last triggers the rebuild.
        if (group != null && members != null) {
            List<String> memberIds = group.getMemberIds();
            List<GroupMemberItem> list;

            // An empty member list uses the shared empty list; the loop adds nothing and sorting
            // it changes nothing.
            if (memberIds.isEmpty()) {
                list = Collections.emptyList();
            } else {
                list = new ArrayList<>(memberIds.size());
            }

            for (String id : memberIds) {
                GroupMemberItem item = members.get(id);
                // Member IDs with no loaded user are left out of the displayed list.
                if (item != null) {
                    list.add(item);
                }
            }

            Collections.sort(list, memberComparator);
            view.setGroup(group.getDisplayName(), group.isMuted(), list);

            String myId = Session.getCurrent().getUserId();
            // The creator or any admin may edit and delete; leave is offered only to a member who
            // may not edit. For example, the creator sees edit and delete but not leave.
            boolean editable =
                StringUtils.equals(myId, group.getCreatorId()) ||
                    group.getAdminIds().contains(myId);
            view.showEditButton(editable);
            view.showDeleteGroupButton(editable);
            view.showLeaveGroupButton(!editable && memberIds.contains(myId));
            view.showEmailGroupButton(!memberIds.isEmpty());

            // With the "mute" feature on, exactly one of the two buttons shows, chosen by the
            // group's muted state; with it off, neither shows.
            view.showMuteButton(featureQuerier.isFeatureEnabled("mute") && !group.isMuted());
            view.showUnmuteButton(featureQuerier.isFeatureEnabled("mute") && group.isMuted());

            // Keeps the indicator on while either the group or the user round is still in flight.
            view.showRefreshIndicator(getGroupReqId != null || getUsersReqId != null);
        }
    }

    private void onGroupDeleted() {
        if (view != null) {
            view.displayProgressMessage(null);
            // Passing true ends the screen after delete or leave, unlike mute and unmute, which
            // pass false.
            view.displayResultMessage(resources.getString(R.string.info_msg_delete_group), true);
        }
    }

    private void onDeleteGroupError(Throwable error) {
        if (view != null) {
            view.displayProgressMessage(null);
            view.displayErrorMessage(resources.getString(R.string.error_msg_delete_group), error);
        }
    }

    private void onLeftGroup() {
        if (view != null) {
            view.displayProgressMessage(null);
            view.displayResultMessage(resources.getString(R.string.info_msg_leave_group), true);
        }
    }

    private void onLeaveGroupError(Throwable error) {
        if (view != null) {
            view.displayProgressMessage(null);
            view.displayErrorMessage(resources.getString(R.string.error_msg_leave_group), error);
        }
    }

    private void onGroupMuted() {
        if (group != null) {
            // Setting the local flag keeps the buttons right if the view is rebuilt before the
            // refreshed group arrives.
            group.setMuted(true);
        }

        if (view != null) {
            view.displayProgressMessage(null);
            view.displayResultMessage(resources.getString(R.string.info_msg_mute_group), false);
            view.showMuteButton(false);
            view.showUnmuteButton(featureQuerier.isFeatureEnabled("mute"));
        }
    }

    private void onMuteGroupError(Throwable error) {
        // A failed mute puts the local group back in the unmuted state, so the mute button is
        // offered again.
        if (group != null) {
            group.setMuted(false);
        }

        if (view != null) {
            view.displayProgressMessage(null);
            view.displayErrorMessage(resources.getString(R.string.error_msg_mute_group), error);
            view.showMuteButton(featureQuerier.isFeatureEnabled("mute"));
            view.showUnmuteButton(false);
        }
    }

    private void onGroupUnmuted() {
        if (group != null) {
            group.setMuted(false);
        }

        if (view != null) {
            view.displayProgressMessage(null);
            view.displayResultMessage(resources.getString(R.string.info_msg_unmute_group), false);
            view.showMuteButton(featureQuerier.isFeatureEnabled("mute"));
            view.showUnmuteButton(false);
        }
    }

    private void onUnmuteGroupError(Throwable error) {
        // A failed unmute puts the local group back in the muted state, showing only the unmute
        // button.
        if (group != null) {
            group.setMuted(true);
        }

        if (view != null) {
            view.displayProgressMessage(null);
            view.displayErrorMessage(resources.getString(R.string.error_msg_unmute_group), error);
            view.showMuteButton(false);
            view.showUnmuteButton(featureQuerier.isFeatureEnabled("mute"));
        }
    }
}
