/*
 * Screen callbacks that the group-info presenter drives to show a group, its buttons, messages and
 * navigation targets.
 */
package com.valrenex.firsttouch.contacts.groupinfo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.users.viewmodel.UserListItem;

import java.util.List;

public interface GroupInfoView {

    void showRefreshIndicator(boolean show);

    void setGroup(@NonNull String name, boolean isMuted,
                  @NonNull List<? extends UserListItem> members);

    /**
     * A null message clears the progress display; the presenter passes null once each blocking
     * request ends.
     */
    void displayProgressMessage(@Nullable String message);

    /**
     * The presenter passes true after delete or leave succeeds, and false after mute or unmute.
     */
    void displayResultMessage(@NonNull String message, boolean finish);

    void displayErrorMessage(@NonNull String message, @Nullable Throwable error);

    void showMuteButton(boolean show);

    void showUnmuteButton(boolean show);

    void showEditButton(boolean show);

    void showLeaveGroupButton(boolean show);

    void showEmailGroupButton(boolean show);

    void showDeleteGroupButton(boolean show);

    void displayGroupEditor(@NonNull String groupId);

    void sendEmailToGroup(@NonNull String[] emails);

    void displayMessageComposer(@NonNull String groupId, @NonNull String groupName);

    void askForDeleteGroupConfirmation();

    void askForLeaveGroupConfirmation();

    void displayUserProfile(@NonNull String userId);
}
