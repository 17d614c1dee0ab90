/*
 * Publishes the outcomes of user account requests to observers. Each method builds one event
 * carrying the request id, plus a session or an error where there is one, and passes it to
 * notifyObservers right after setChanged. Success and error events come in pairs for login,
 * logout, organization sign-in, password update and password reset. Observers match an event to
 * the call that caused it through the id UserApi returned.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.users.model.event.OrganizationSignInErrorEvent;
import com.valrenex.tokknox.users.model.event.OrganizationSignedInEvent;
import com.valrenex.tokknox.users.model.event.PasswordResetEvent;
import com.valrenex.tokknox.users.model.event.PasswordUpdatedEvent;
import com.valrenex.tokknox.users.model.event.ResetPasswordErrorEvent;
import com.valrenex.tokknox.users.model.event.UpdatePasswordErrorEvent;
import com.valrenex.tokknox.users.model.event.UserLogOutErrorEvent;
import com.valrenex.tokknox.users.model.event.UserLoggedInEvent;
import com.valrenex.tokknox.users.model.event.UserLoggedOutEvent;
import com.valrenex.tokknox.users.model.event.UserLoginErrorEvent;
import com.valrenex.tokknox.users.model.request.LoginRequestId;
import com.valrenex.tokknox.users.model.request.ResetPasswordRequestId;
import com.valrenex.tokknox.users.model.request.SignInOrgRequestId;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

public class UserApiEventsSource extends ApiEventsSource {
    public void notifyUserLoggedIn(@NonNull LoginRequestId requestId, @NonNull Session session) {
        // Every notifier calls setChanged immediately before notifyObservers; keep that pair, in
        // that order, in any notifier added here.
        setChanged();
        // The event carries the new Session, so observers receive it with the login result.
        notifyObservers(new UserLoggedInEvent(requestId, session));
    }

    public void notifyUserLoginError(
            @NonNull LoginRequestId requestId, @Nullable Exception e) {
        // The exception may be null, so a login error event can arrive without an exception
        // attached.
        setChanged();
        notifyObservers(new UserLoginErrorEvent(requestId, e));
    }

    /**
     * Uses the plain String id that UserApi.logout returns, not a typed request id.
     */
    public void notifyUserLoggedOut(@NonNull String requestId) {
        setChanged();
        notifyObservers(new UserLoggedOutEvent(requestId));
    }

    public void notifyUserLogOutError(
            @NonNull String requestId, @Nullable Exception e) {
        setChanged();
        notifyObservers(new UserLogOutErrorEvent(requestId, e));
    }

    public void notifyOrganizationSignedIn(
            @NonNull SignInOrgRequestId requestId, @NonNull Session session) {
        setChanged();
        // Sign-in delivers a Session, as login does.
        notifyObservers(new OrganizationSignedInEvent(requestId, session));
    }

    public void notifySignInOrganizationError(
            @NonNull SignInOrgRequestId requestId, @Nullable Exception e) {
        setChanged();
        notifyObservers(new OrganizationSignInErrorEvent(requestId, e));
    }

    /**
     * The success events for password update and reset carry only the request id.
     */
    public void notifyPasswordUpdated(@NonNull UpdatePasswordRequestId requestId) {
        setChanged();
        notifyObservers(new PasswordUpdatedEvent(requestId));
    }

    public void notifyUpdatePasswordError(
            @NonNull UpdatePasswordRequestId requestId, @Nullable Exception e) {
        setChanged();
        notifyObservers(new UpdatePasswordErrorEvent(requestId, e));
    }

    public void notifyPasswordReset(@NonNull ResetPasswordRequestId requestId) {
        setChanged();
        notifyObservers(new PasswordResetEvent(requestId));
    }

    public void notifyResetPasswordError(
            @NonNull ResetPasswordRequestId requestId, @Nullable Exception e) {
        // As with the other error notifiers, the exception may be null.
        setChanged();
        notifyObservers(new ResetPasswordErrorEvent(requestId, e));
    }
}
