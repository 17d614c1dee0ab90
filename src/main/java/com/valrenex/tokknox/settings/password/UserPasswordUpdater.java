/*
 * Changes the signed-in user's password by calling updatePassword with the current Session and
 * keeping the returned request id. The UserApi events source calls update while the activity is
 * between onStart and onStop. update matches PasswordUpdatedEvent and UpdatePasswordErrorEvent to
 * that id and hands the outcome to onPasswordUpdated or onUpdatePasswordError. The id is stored in
 * the saved instance state, so a result that arrives after the activity is recreated still finds
 * its request. While the activity is stopped the observer is removed, so events posted then don't
 * reach this updater.
 */
package com.valrenex.tokknox.settings.password;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.model.event.PasswordUpdatedEvent;
import com.valrenex.tokknox.users.model.event.UpdatePasswordErrorEvent;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes the signed-in user's own password through {@link UserApi#updatePassword}.
 */
public class UserPasswordUpdater extends BasePasswordUpdater implements ActivityLifeCycleListener, Observer {

    /**
     * Bundle key under which the pending request id is parcelled across recreation.
     */
    private static final String STATE_KEY_REQUEST_ID = "UserPasswordUpdater.StateKey.reqId";

    private final UserApi userApi;

    /**
     * Id of the pending update; null when none is pending. Events for any other id are ignored.
     */
    private UpdatePasswordRequestId requestId;

    @Inject
    public UserPasswordUpdater(@NonNull Context context, @NonNull UserApi userApi) {
        super(context);
        this.userApi = userApi;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the pending id, so events for a request sent before recreation are still
            // matched. It stays null on a first start or when nothing was pending.
            requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Written only while a request is pending. On restore, the missing key leaves requestId
        // null.
        if (requestId != null) {
            outState.putParcelable(STATE_KEY_REQUEST_ID, requestId);
        }
    }

    @Override
    public void onStart() {
        // Registered on start and removed on stop, so update runs only while the activity is
        // started.
        userApi.getEventsSource().addObserver(this);
    }

    @Override
    public void onStop() {
        userApi.getEventsSource().deleteObserver(this);
    }

    @Override
    protected void updatePassword(@NonNull String newPassword) {
        // A second call before a result arrives replaces the id, so the earlier request's events
        // are then ignored.
        requestId = userApi.updatePassword(Session.getCurrent(), newPassword);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof PasswordUpdatedEvent) {
            // equals is called on the event's id, so a null requestId (nothing pending) simply
            // fails to match. Clearing the id before the callback makes a repeated event for the
            // same request do nothing.
            if (((PasswordUpdatedEvent) data).getRequestId().equals(requestId)) {
                requestId = null;
                onPasswordUpdated();
            }
        } else if (data instanceof UpdatePasswordErrorEvent) {
            UpdatePasswordErrorEvent event = (UpdatePasswordErrorEvent) data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                onUpdatePasswordError(event.getError());
            }
        }
    }
}
