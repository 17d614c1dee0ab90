/*
 * Loads one group and the full user list, filters the users down to the group's member IDs, and
 * pushes both to the attached view; on "update" it compares the edited state with the fetched
 * group and issues up to three requests (info, delete members, add members). Work runs
 * asynchronously: onStart subscribes this object to three event sources and starts fetches, and
 * update() matches each incoming event's request ID against the pending-request fields. When the
 * last pending update request finishes, the group is fetched again so that its result can be
 * reported as success, or else the stored failure message is shown. onCreate restores state from a
 * Bundle, setGroupId must precede onStart, and onStop unsubscribes in reverse order.
 */
package com.valrenex.firsttouch.contacts.group.update;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.app.request.StringRequestId;
import com.valrenex.tokknox.groups.interactor.GroupRepository;
import com.valrenex.tokknox.groups.interactor.GroupUpdater;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMembersRequestId;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupRequestId;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.interactor.UserRepository;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.viewmodel.UserFormatter;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Each request-ID field doubles as an "in flight" marker: it is set when a request is issued and
 * nulled when its event arrives, and update() ignores events whose IDs match none of them.
 */
public class UpdateGroupPresenterImpl implements UpdateGroupPresenter,
        ActivityLifeCycleListener, Observer {

    // Keys for state objects that are saved and restored in/from a Bundle:
    private static final String STATE_KEY_CURRENT_MEMBER_IDS =
            "UpdGrpPstrImpl.StateKey.curMbrIds";
    /**
     * Members are stored under this key as a Gson JSON string rather than as a Parcelable, and
     * read back with the same Gson factory.
     */
    private static final String STATE_KEY_CURRENT_MEMBERS =
            "UpdGrpPstrImpl.StateKey.members";
    private static final String STATE_KEY_GROUP =
            "UpdGrpPstrImpl.StateKey.group";
    private static final String STATE_KEY_UPDATE_GROUP_REQUEST =
            "UpdGrpPstrImpl.StateKey.updateGrpReq";
    private static final String STATE_KEY_ADD_MEMBERS_REQUEST =
            "UpdGrpPstrImpl.StateKey.addMembersReq";
    private static final String STATE_KEY_DELETE_MEMBERS_REQUEST =
            "UpdGrpPstrImpl.StateKey.delMembersReq";
    private static final String STATE_KEY_UPDATE_FAILURE_MESSAGE =
            "UpdGrpPstrImpl.StateKey.updateFailureMsg";
    private static final String STATE_KEY_UPDATE_COMPLETED =
            "UpdGrpPstrImpl.StateKey.updateCompleted";

    private final GroupRepository groupRepo;
    private final UserRepository userRepo;
    private final GroupUpdater groupUpdater;
    private final UserFormatter userFormatter;
    private final Comparator<UserListItem> listItemComparator;
    private final Resources resources;

    /**
     * Blank or unset until setGroupId is called; onStart throws if it is still blank.
     */
    private String groupId;
    private Group group;
    /**
     * Loaded users already filtered to currentMemberIds; null until loaded, and reset to null
     * while a reload is pending after onMembersUpdated.
     */
    private UsersList currentMembers;
    /**
     * Editable member-ID set. It starts as the fetched group's IDs plus the session user's ID, can
     * be replaced by onMembersUpdated, and is compared with group.getMemberIds() on update.
     */
    private Set<String> currentMemberIds;
    private CachingRequestId getUsersReq;
    private StringRequestId getGroupReq;
    private UpdateGroupRequestId updateGroupReq;
    private UpdateGroupMembersRequestId addMembersReq;
    private UpdateGroupMembersRequestId delMembersReq;
    /**
     * Holds the failure text of the current update round; if several requests fail, the last one
     * to fail overwrites the earlier messages.
     */
    private String updateFailureMessage;
    /**
     * True once every update request in a round has succeeded, so the next group fetch is reported
     * as success instead of being rebound to the view.
     */
    private boolean updateCompleted;
    private UpdateGroupView view;

    @Inject
    public UpdateGroupPresenterImpl(@NonNull GroupRepository groupRepo,
                                    @NonNull UserRepository userRepo,
                                    @NonNull GroupUpdater groupUpdater,
                                    @NonNull UserFormatter userFormatter,
                                    @NonNull UserListItemComparator listItemComparator,
                                    @NonNull Resources resources) {
        this.groupRepo = groupRepo;
        this.userRepo = userRepo;
        this.groupUpdater = groupUpdater;
        this.userFormatter = userFormatter;
        this.listItemComparator = listItemComparator;
        this.resources = resources;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The two fetch IDs (getGroupReq, getUsersReq) are not saved, so after a restore onStart
        // re-issues a fetch only for whichever of group or currentMembers is still null.
        if (savedInstanceState != null) {
            group = savedInstanceState.getParcelable(STATE_KEY_GROUP);
            updateGroupReq = savedInstanceState.getParcelable(STATE_KEY_UPDATE_GROUP_REQUEST);
            addMembersReq = savedInstanceState.getParcelable(STATE_KEY_ADD_MEMBERS_REQUEST);
            delMembersReq = savedInstanceState.getParcelable(STATE_KEY_DELETE_MEMBERS_REQUEST);
            updateFailureMessage = savedInstanceState.getString(STATE_KEY_UPDATE_FAILURE_MESSAGE);
            updateCompleted = savedInstanceState.getBoolean(STATE_KEY_UPDATE_COMPLETED);

            // A Set is written to the Bundle as a String array, so it is rebuilt into a HashSet
            // here.
            final String[] arr =
                    savedInstanceState.getStringArray(STATE_KEY_CURRENT_MEMBER_IDS);
            if (arr != null) {
                currentMemberIds = new HashSet<>();
                Collections.addAll(currentMemberIds, arr);
            }

            final String json = savedInstanceState.getString(STATE_KEY_CURRENT_MEMBERS);
            if (json != null) {
                currentMembers = GsonFactory.obtain().fromJson(json, UsersList.class);
            }
        }

        // Collaborators that implement the lifecycle interface get the same Bundle, so their state
        // is saved and restored alongside this presenter's.
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onCreate(savedInstanceState);
        }
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onCreate(savedInstanceState);
        }
        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only non-null values are written, so a missing key reads back as null on restore;
        // updateCompleted is always written.
        if (group != null) {
            outState.putParcelable(STATE_KEY_GROUP, group);
        }

        if (currentMembers != null) {
            outState.putString(STATE_KEY_CURRENT_MEMBERS,
                    GsonFactory.obtain().toJson(currentMembers));
        }

        if (currentMemberIds != null) {
            outState.putStringArray(STATE_KEY_CURRENT_MEMBER_IDS,
                    currentMemberIds.toArray(new String[currentMemberIds.size()]));
        }

        if (updateGroupReq != null) {
            outState.putParcelable(STATE_KEY_UPDATE_GROUP_REQUEST, updateGroupReq);
        }
        if (addMembersReq != null) {
            outState.putParcelable(STATE_KEY_ADD_MEMBERS_REQUEST, addMembersReq);
        }
        if (delMembersReq != null) {
            outState.putParcelable(STATE_KEY_DELETE_MEMBERS_REQUEST, delMembersReq);
        }

        if (updateFailureMessage != null) {
            outState.putString(STATE_KEY_UPDATE_FAILURE_MESSAGE, updateFailureMessage);
        }
        outState.putBoolean(STATE_KEY_UPDATE_COMPLETED, updateCompleted);

        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onSaveInstanceState(outState);
        }
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onSaveInstanceState(outState);
        }
        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        // Enforces the setGroupId-before-onStart precondition.
        if (StringUtils.isBlank(groupId)) {
            throw new UnsupportedOperationException("Must call setGroupId() before onStart()");
        }

        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onStart();
        }
        // All three subscriptions are made before the fetches below are issued.
        groupRepo.subscribe(this);

        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onStart();
        }
        userRepo.getEventSource().addObserver(this);

        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onStart();
        }
        groupUpdater.subscribe(this);

        // The pending-ID check prevents a duplicate fetch when onStart runs again while a request
        // is still outstanding.
        if (group == null && getGroupReq == null) {
            getGroupReq = groupRepo.get(Session.getCurrent(), groupId, false);
        }

        if (currentMembers == null && getUsersReq == null) {
            // The first call passes true; if a CacheMissEvent comes back for this request,
            // update() repeats it with false.
            getUsersReq = userRepo.getAll(Session.getCurrent(), true);
        }
    }

    @Override
    public void onStop() {
        // Tears down in the reverse order of onStart.
        groupUpdater.unsubscribe(this);
        if (groupUpdater instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupUpdater).onStop();
        }

        userRepo.getEventSource().deleteObserver(this);
        if (userRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) userRepo).onStop();
        }

        groupRepo.unsubscribe(this);
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onStop();
        }
    }

    @Override
    public void setView(@NonNull UpdateGroupView view) {
        this.view = view;
        // If data loaded before a view was attached, it is pushed at once; otherwise the load
        // callbacks push it when they run.
        if (group != null && currentMembers != null) {
            view.setGroup(group);
            view.setUsers(constructViewModelObjects());
        }
    }

    @Override
    public void setGroupId(@NonNull String id) {
        this.groupId = id;
    }

    @Override
    public void onUpdateButtonClicked(@NonNull UpdateGroupView view) {
        // Clicks are ignored until both the group and the member IDs are available.
        if (group == null || currentMemberIds == null) {
            return;
        }
        final String newName = view.getGroupName();
        if (!validateGroupName(newName)) {
            final String message = resources.getString(R.string.error_msg_group_name_absent);
            view.showGroupNameError(true, message);

        } else {
            view.showGroupNameError(false, null);

            // Resets the per-round state so results from an earlier round do not affect this one.
            updateFailureMessage = null;
            updateCompleted = false;

            final Uri newAvatar = view.getAvatar();
            // The info request is sent only when the name differs from the fetched display name or
            // a new avatar was chosen. For example, an unchanged name with a null avatar sends
            // nothing here.
            if (!StringUtils.equals(newName, group.getDisplayName()) || newAvatar != null) {
                updateGroupReq = groupUpdater.updateInfo(Session.getCurrent(),
                        groupId, newName, null, view.getAvatar());
            }

            final Set<String> originalIds = new HashSet<>();
            for (String id : group.getMemberIds()) {
                originalIds.add(id);
            }

            // Set differences: with original {a,b,c} and current {b,c,d}, removed is {a} and added
            // is {d}. The session user's ID is part of currentMemberIds, so it lands in the added
            // set if the fetched group lacks it.
            final Set<String> removedMemberIds = new HashSet<>(originalIds);
            removedMemberIds.removeAll(currentMemberIds);
            if (!removedMemberIds.isEmpty()) {
                delMembersReq = groupUpdater.deleteMembers(Session.getCurrent(), groupId,
                        removedMemberIds);
            }

            final Set<String> addedMemberIds = new HashSet<>(currentMemberIds);
            addedMemberIds.removeAll(originalIds);
            if (!addedMemberIds.isEmpty()) {
                addMembersReq = groupUpdater.addMembers(Session.getCurrent(), groupId,
                        addedMemberIds);
            }

            // Progress is shown first. If no request was issued, the completion gate runs
            // immediately, finds no failure, and starts the reload that ends in showSuccess.
            view.showProgress(true, resources.getString(R.string.progress_msg_update_group));
            if (updateGroupReq == null && addMembersReq == null && delMembersReq == null) {
                onUpdateRequestCompleted(); // presumably, user made no changes
            }
        }
    }

    private boolean validateGroupName(final String name) {
        return StringUtils.isNotBlank(name);
    }

    @Override
    public void onMembersUpdated(@NonNull Set<String> updatedMemberIds) {
        // Clearing the member list forces a reload that is then filtered by the new IDs; the view
        // shows an empty list meanwhile.
        this.currentMembers = null;
        this.currentMemberIds = updatedMemberIds;

        if (view != null) {
            view.setUsers(Collections.<UserListItem>emptyList());
        }

        // This overwrites any older pending users request, so that request's event no longer
        // matches and is ignored.
        this.getUsersReq = userRepo.getAll(Session.getCurrent(), true);
    }

    @Override
    public void update(final Observable observable, final Object eventData) {
        // The pending field is nulled before its handler runs, which onUpdateRequestCompleted
        // relies on when it checks that all three update fields are null.
        if (eventData instanceof SuccessEvent) {
            final SuccessEvent event = (SuccessEvent) eventData;
            final RequestId reqId = event.getRequestId();

            if (reqId.equals(getGroupReq)) {
                getGroupReq = null;
                onGroupRetrieved((Group) event.getResult());

            } else if (reqId.equals(getUsersReq)) {
                getUsersReq = null;
                onUsersLoaded((UsersList) event.getResult());

            } else if (reqId.equals(updateGroupReq)) {
                updateGroupReq = null;
                onUpdateRequestCompleted();

            } else if (reqId.equals(addMembersReq)) {
                addMembersReq = null;
                onUpdateRequestCompleted();

            } else if (reqId.equals(delMembersReq)) {
                delMembersReq = null;
                onUpdateRequestCompleted();
            }

        } else if (eventData instanceof FailureEvent) {
            final FailureEvent event = (FailureEvent) eventData;
            final RequestId reqId = event.getRequestId();

            if (reqId.equals(getGroupReq)) {
                getGroupReq = null;
                onGetGroupError(event.getError());

            } else if (reqId.equals(getUsersReq)) {
                getUsersReq = null;
                onLoadUsersError(event.getError());

            } else if (reqId.equals(updateGroupReq)) {
                updateGroupReq = null;
                onUpdateInfoError();

            } else if (reqId.equals(addMembersReq)) {
                addMembersReq = null;
                onAddMembersError();

            } else if (reqId.equals(delMembersReq)) {
                delMembersReq = null;
                onDeleteMembersError();
            }

        } else if (eventData instanceof CacheMissEvent) {
            // Cache misses are handled only for the users request; the retry passes false.
            final RequestId reqId = ((CacheMissEvent) eventData).getRequestId();
            if (reqId.equals(getUsersReq)) {
                getUsersReq = userRepo.getAll(Session.getCurrent(), false);
            }
        }
    }

    private void onGroupRetrieved(final Group group) {
        // After a completed update, the fetched group goes to showSuccess and is not stored;
        // updateCompleted stays true here.
        if (updateCompleted) {
            view.showProgress(false, null);
            view.showSuccess(resources.getString(R.string.info_msg_update_group), group);

        } else {
            this.group = group;
            if (view != null) {
                view.setGroup(group);
            }

            // The session user's ID is always added to the editable set, even if the group does
            // not list it.
            this.currentMemberIds = new HashSet<>(group.getMemberIds());
            this.currentMemberIds.add(Session.getCurrent().getUserId());

            // Whichever of onGroupRetrieved or onUsersLoaded runs second performs the filtering
            // and display, because both inputs must be present.
            if (currentMembers != null) {
                processGroupMembers();
                if (view != null) {
                    view.setUsers(constructViewModelObjects());
                }
            }
        }
    }

    private void onGetGroupError(final Throwable error) {
        // Once the update itself has succeeded, a failed reload is still reported as success, with
        // a null group.
        if (updateCompleted) {
            view.showProgress(false, null);
            view.showSuccess(resources.getString(R.string.info_msg_update_group), null);

        } else {
            this.group = null;
            this.currentMemberIds = null;

            if (view != null) {
                final String message = resources.getString(R.string.error_msg_load_group);
                view.showError(message, error);
            }
        }
    }

    /**
     * The result arrives typed as UsersList and is wrapped in a new UsersList before filtering,
     * which then mutates that copy.
     */
    private void onUsersLoaded(final List<User> users) {
        this.currentMembers = new UsersList(users);
        if (currentMemberIds != null) {
            processGroupMembers();
            if (view != null) {
                view.setUsers(constructViewModelObjects());
            }
        }
    }

    private void onLoadUsersError(final Throwable error) {
        this.currentMembers = null;
        if (view != null) {
            final String message = resources.getString(R.string.error_msg_load_org_users);
            view.showError(message, error);
        }
    }

    private List<? extends UserListItem> constructViewModelObjects() {
        // The list is presized to the member count; one item is built per user, using the user ID
        // as the key.
        final ArrayList<UserListItem> result = new ArrayList<>(currentMembers.size());

        for (User u : currentMembers) {
            final UserListItem item = new UserListItem(u.getUserId());
            item.setName(userFormatter.formatName(u));
            item.setDescription(userFormatter.formatDescription(u));
            result.add(item);
        }
        // Ordering comes solely from the injected comparator.
        Collections.sort(result, listItemComparator);

        return result;
    }

    /**
     * Non-members are collected first and removed afterward, so currentMembers is not modified
     * while it is being iterated; the collection is created only when there is something to
     * remove.
     */
    private void processGroupMembers() {
        // Keep only those loaded users whose IDs are among the current group-member IDs
        List<User> nonMembers = null;
        for (User u : currentMembers) {
            if (!currentMemberIds.contains(u.getUserId())) {
                if (nonMembers == null) {
                    nonMembers = new UsersList();
                }
                nonMembers.add(u);
            }
        }

        if (nonMembers != null) {
            currentMembers.removeAll(nonMembers);
        }
    }

    /**
     * Acts only after the last pending update request finishes. For example, if info and add
     * requests were sent and info succeeds first, nothing happens; when add then fails, the
     * message is set and the error is shown.
     */
    private void onUpdateRequestCompleted() {
        if (updateGroupReq == null && addMembersReq == null && delMembersReq == null) {
            if (updateFailureMessage == null) {
                updateCompleted = true;
                // Group is cleared and refetched; with updateCompleted set, onGroupRetrieved
                // reports success instead of rebinding.
                this.group = null;
                getGroupReq = groupRepo.get(Session.getCurrent(), groupId, false);

            } else {
                updateCompleted = false;
                view.showProgress(false, null);
                view.showError(updateFailureMessage, null);
                // Cleared so that the next round starts without a stale failure.
                updateFailureMessage = null;
            }
        }
    }

    private void onUpdateInfoError() {
        // Each error handler records its message and then goes through the same completion gate as
        // success.
        this.updateFailureMessage = resources.getString(R.string.error_msg_update_failure);
        onUpdateRequestCompleted();
    }

    private void onAddMembersError() {
        this.updateFailureMessage = resources.getString(R.string.error_msg_add_group_members);
        onUpdateRequestCompleted();
    }

    private void onDeleteMembersError() {
        this.updateFailureMessage = resources.getString(R.string.error_msg_delete_group_members);
        onUpdateRequestCompleted();
    }
}
