package com.valrenex.firsttouch.contacts.group.update;

import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Controls and handles information display related to group-info updating operation.
 *
 */
public interface UpdateGroupPresenter {

    /**
     * Set a view to be controlled by this object.
     *
     * @param view Must not be null
     */
    void setView(@NonNull UpdateGroupView view);

    /**
     * Set ID of a group whose properties are loaded and displayed in the attached view as well
     * as modified when the corresponding update-method(s) of this presenter are invoked.
     * <p>So, this method must be called before the presenter is started by its host-activity
     * (before onStart() is called).
     *
     * @param id Must not be blank
     */
    void setGroupId(@NonNull String id);

    /**
     * Called by the attached view, when user clicks "update" button. If the operation succeeds,
     * the presenter notifies the attached view about the success. If the operation fails, the
     * presenter notifies the attached view about the failure.
     *
     * @param view UI object through which the event is communicated
     */
    void onUpdateButtonClicked(@NonNull UpdateGroupView view);

    /**
     * Called when users of the group are altered. The given set-parameter has IDs of all
     * updated group members.
     *
     * @param updatedMemberIds Must not be null
     */
    void onMembersUpdated(@NonNull Set<String> updatedMemberIds);
}
