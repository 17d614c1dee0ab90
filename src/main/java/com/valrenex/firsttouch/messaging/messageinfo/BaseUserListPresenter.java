/*
 * Holds the view for a user-list presenter and forwards list, progress and error display to it.
 * setView must come before onStart, which throws otherwise. The other lifecycle callbacks do
 * nothing here, so subclasses add their own behaviour.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.users.viewmodel.UserListItem;

import java.util.List;

public abstract class BaseUserListPresenter implements UserListPresenter, ActivityLifeCycleListener {
    private UserListView view;

    @Override
    public void setView(@NonNull final UserListView view) {
        this.view = view;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // NOOP
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // NOOP
    }

    @Override
    public void onStart() {
        if (view == null) {
            throw new UnsupportedOperationException("Must call setView() before onStart()");
        }
    }

    @Override
    public void onStop() {
        // NOOP
    }

    /**
     * Presenting a list also hides progress, so callers never need a separate
     * presentProgress(false).
     */
    protected void presentUserList(@NonNull final List<? extends UserListItem> userInfos) {
        view.setUsers(userInfos);
        view.showProgress(false);
    }

    protected void presentError(@NonNull final String msg, @Nullable final Throwable error) {
        view.showError(msg, error);
    }

    protected void presentProgress(final boolean show) {
        view.showProgress(show);
    }
}
