/*
 * Presenter behind the group info screen: the fragment first calls setView and setGroupId, then
 * forwards each user action with itself as the view; it calls deleteGroup and leaveGroup only
 * after the positive confirmation button.
 */
package com.valrenex.firsttouch.contacts.groupinfo;

import android.support.annotation.NonNull;

public interface GroupInfoPresenter {

    void setView(@NonNull GroupInfoView view);

    void setGroupId(@NonNull String groupId);

    void onUserClicked(@NonNull GroupInfoView view, @NonNull String userId);

    void onMessageGroupButtonClicked(@NonNull GroupInfoView view);

    void onMuteButtonClicked(@NonNull GroupInfoView view);

    void onUnmuteButtonClicked(@NonNull GroupInfoView view);

    void onEditButtonClicked(@NonNull GroupInfoView view);

    void onEmailGroupButtonClicked(@NonNull GroupInfoView view);

    void onDeleteGroupButtonClicked(@NonNull GroupInfoView view);

    void onLeaveGroupButtonClicked(@NonNull GroupInfoView view);

    void deleteGroup();

    void leaveGroup();
}
