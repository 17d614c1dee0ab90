package com.valrenex.tokknox.groups.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMembersRequestId;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMuteRequestId;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupRequestId;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observer;
import java.util.Set;

/**
 * For modifying group information.
 * Should be subscribed and unsubscribed according to the component lifecycle;
 */
public interface GroupUpdater {

    /**
     * Add an observer subscribing to the group updater.
     *
     * @param subscriber Observer subscribing to the group update events.
     */
    void subscribe(@NonNull Observer subscriber);

    /**
     * Remove an observer from the group updater.
     *
     * @param subscriber Observer subscribing to the group update events.
     */
    void unsubscribe(@NonNull Observer subscriber);

    /**
     * Update group's mute state.
     *
     * @param session      Current session associated with the request.
     * @param groupId      Group id.
     * @param mute         If true, mute is enabled for the group; otherwise,
     *                     it is disabled.
     * @return Request id associated with this request.
     */
    @NonNull
    UpdateGroupMuteRequestId setMute(@NonNull Session session, @NonNull String groupId, boolean mute);

    /**
     * Update a group's information. The optional description and avatar
     * parameters may be null.
     *
     * @param session     Current session associated with the request.
     * @param groupId     Group id.
     * @param groupName   Group name.
     * @param description Group description.
     * @param avatar      Avatar to associate with this group.
     * @return Request id associated with this request.
     */
    @NonNull
    UpdateGroupRequestId updateInfo(@NonNull Session session, @NonNull String groupId,
                                        @NonNull String groupName, @Nullable String description,
                                        @Nullable Uri avatar);

    /**
     * Add members to the specified group.
     *
     * @param session Current session associated with the request.
     * @param groupId Group id.
     * @param userIds Ids of the users to add to the group.
     * @return Request id associated with this request.
     */
    @NonNull
    UpdateGroupMembersRequestId addMembers(@NonNull Session session, @NonNull String groupId,
                                               @NonNull Set<String> userIds);

    /**
     * Delete members from the specified group.
     *
     * @param session Current session associated with the request.
     * @param groupId Group id.
     * @param userIds Ids of the users to delete from the group.
     * @return Request id associated with this request.
     */
    @NonNull
    UpdateGroupMembersRequestId deleteMembers(@NonNull Session session, @NonNull String groupId,
                                                  @NonNull Set<String> userIds);
}
