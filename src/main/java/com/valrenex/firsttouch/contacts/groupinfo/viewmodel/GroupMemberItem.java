/*
 * A user list item that also carries the member's email, set once at construction and returned
 * unchanged by getEmail.
 */
package com.valrenex.firsttouch.contacts.groupinfo.viewmodel;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.viewmodel.UserListItem;

public class GroupMemberItem extends UserListItem {
    private final String email;

    public GroupMemberItem(@NonNull String userId, @NonNull String email) {
        super(userId);
        this.email = email;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

}
