/*
 * Display operations that a user-list presenter drives: set the rows, toggle progress and report
 * an error with an optional cause.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.users.viewmodel.UserListItem;

import java.util.List;

public interface UserListView {
    void setUsers(@NonNull final List<? extends UserListItem> userInfos);

    void showProgress(final boolean show);

    void showError(@NonNull final String msg,
                   @Nullable final Throwable error);
}
