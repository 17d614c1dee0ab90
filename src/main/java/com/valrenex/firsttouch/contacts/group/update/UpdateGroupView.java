package com.valrenex.firsttouch.contacts.group.update;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.viewmodel.UserListItem;

import java.util.List;

/**
 * Responsible for displaying and editing a group's info and members.
 *
 */
public interface UpdateGroupView {

    /**
     * Set group object to be represented in the view.
     *
     * @param group Must not be null
     */
    void setGroup(@NonNull Group group);

    /**
     * Set list of the group's member users.
     *
     * @param users Must not be null, may be empty
     */
    void setUsers(@NonNull List<? extends UserListItem> users);

    /**
     * @return Name of the group. May be null, if not initialized.
     */
    @Nullable
    String getGroupName();

    /**
     * @return Avatar image resource. May be null, if the user didn't change the existing avatar.
     */
    @Nullable
    Uri getAvatar();

    /**
     * Show/hide error related to entering the group name.
     *
     * @param showError If true, an error occurred;
     *                  otherwise hide the view that represents the error
     * @param message Error message
     */
    void showGroupNameError(boolean showError, @Nullable String message);

    /**
     * Show/hide request progress indicator.
     *
     * @param show If true, show; otherwise hide
     * @param message Text to be displayed in the progress indicator
     */
    void showProgress(boolean show, @Nullable String message);

    /**
     * Show a message indicating that the group info was updated successfully.
     *
     * @param message Text to display
     * @param group Group object with updated properties. May be null.
     */
    void showSuccess(@NonNull String message, @Nullable Group group);

    /**
     * Show a message indicating that an error occurred.
     *
     * @param message Text to display
     * @param throwable Object describing the error. May be null.
     */
    void showError(@NonNull String message, @Nullable Throwable throwable);
}
