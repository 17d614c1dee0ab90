package com.valrenex.firsttouch.contacts.groupinfo;

import android.support.annotation.NonNull;

/**
 * Contract between GroupInfoView and its logic; setView and setGroupId are called before any other
 * method.
 */
public interface GroupInfoPresenter {

    void setView(@NonNull GroupInfoView newView);

    void setGroupId(@NonNull String groupId);

    void onUserClicked(@NonNull GroupInfoView newView, @NonNull String userId);

    void onMessageGroupButtonClicked(@NonNull GroupInfoView newView);

    void onMuteButtonClicked(@NonNull GroupInfoView newView);

    void onUnmuteButtonClicked(@NonNull GroupInfoView newView);

    void onEditButtonClicked(@NonNull GroupInfoView newView);

    void onEmailGroupButtonClicked(@NonNull GroupInfoView newView);

    void onDeleteGroupButtonClicked(@NonNull GroupInfoView newView);

    void onLeaveGroupButtonClicked(@NonNull GroupInfoView newView);

    /**
     * Called only after the user confirms the delete or leave dialog.
     */
    void deleteGroup();

    void leaveGroup();
}
