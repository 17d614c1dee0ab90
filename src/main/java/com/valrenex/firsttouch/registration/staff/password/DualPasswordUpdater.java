/*
 * Changes a newly registered staff member's password through a chain of asynchronous calls, whose
 * outcomes arrive as events from the user and admin API event sources; update() sees these only
 * between onStart and onStop. updatePassword first logs in with the registration email and the
 * initial password. A matching login event stores the session and requests the user password
 * change. The resulting password event either forwards the same password to the admin API or, when
 * its request id reports isAdminUser, moves on to an optional profile update and then an
 * organization sign-in. Each step replaces requestId so only the latest request's event is acted
 * on, any error event for it ends the chain through onUpdatePasswordError, and the passwords and
 * pending ids are kept in the saved-instance Bundle so a chain in progress survives recreation of
 * the host.
 */
package com.valrenex.firsttouch.registration.staff.password;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.admin.model.AdminApi;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.settings.password.BasePasswordUpdater;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.model.UserProfileImpl;
import com.valrenex.tokknox.users.model.event.OrganizationSignInErrorEvent;
import com.valrenex.tokknox.users.model.event.OrganizationSignedInEvent;
import com.valrenex.tokknox.users.model.event.PasswordUpdatedEvent;
import com.valrenex.tokknox.users.model.event.UpdatePasswordErrorEvent;
import com.valrenex.tokknox.users.model.event.UserLoggedInEvent;
import com.valrenex.tokknox.users.model.event.UserLoginErrorEvent;
import com.valrenex.tokknox.users.model.request.LoginRequestId;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

import java.util.Observable;
import java.util.Observer;

/**
 * This class updates both user and admin passwords.
 */
public class DualPasswordUpdater extends BasePasswordUpdater implements ActivityLifeCycleListener, Observer {

    /**
     * Bundle keys for the four pieces of state that onSaveInstanceState writes and onCreate reads
     * back; both methods must use the same keys or a recreated host loses its place in the chain.
     */
    private static final String STATE_KEY_REQUEST_ID = "DualPasswordUpdater.StateKey.reqId";
    private static final String STATE_KEY_LOGIN_REQUEST_ID = "DualPasswordUpdater.StateKey.loginRegId";
    private static final String STATE_KEY_INITIAL_PASSWORD = "DualPasswordUpdater.StateKey.initPwd";
    private static final String STATE_KEY_NEW_PASSWORD = "DualPasswordUpdater.StateKey.newPwd";

    private final UserApi userApi;
    private final AdminApi adminApi;

    /**
     * Password the user currently has; it must be set through setInitialPassword or a restored
     * Bundle before updatePassword runs, because the login request sends it.
     */
    private String initialPassword;
    private String newPassword;
    /**
     * Id of the one post-login request in flight (user password, admin password, profile or
     * organization sign-in); update() drops events whose id does not equal it.
     */
    private RequestId requestId;
    /**
     * Id of the pending login; it is cleared once its success or error event arrives, so a
     * repeated event for the same id is ignored.
     */
    private LoginRequestId loginRequestId;

    @Inject
    public DualPasswordUpdater(@NonNull Context context, @NonNull UserApi userApi, @NonNull AdminApi adminApi) {
        super(context);
        this.userApi = userApi;
        this.adminApi = adminApi;
    }

    public void setInitialPassword(@NonNull String password) {
        this.initialPassword = password;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A null Bundle means a fresh start, so the fields keep what setInitialPassword gave them.
        if (savedInstanceState != null) {
            this.requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
            this.loginRequestId = savedInstanceState.getParcelable(STATE_KEY_LOGIN_REQUEST_ID);
            this.initialPassword = savedInstanceState.getString(STATE_KEY_INITIAL_PASSWORD);
            this.newPassword = savedInstanceState.getString(STATE_KEY_NEW_PASSWORD);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only non-null values are written, so on restore a missing key reads back as null, the
        // same state as before saving.
        if (this.initialPassword != null) {
            outState.putString(STATE_KEY_INITIAL_PASSWORD, this.initialPassword);
        }

        if (this.newPassword != null) {
            outState.putString(STATE_KEY_NEW_PASSWORD, this.newPassword);
        }

        if (this.requestId != null) {
            outState.putParcelable(STATE_KEY_REQUEST_ID, this.requestId);
        }

        if (this.loginRequestId != null) {
            outState.putParcelable(STATE_KEY_LOGIN_REQUEST_ID, loginRequestId);
        }
    }

    @Override
    public void onStart() {
        // Both sources are observed because the chain uses the user API for login, password,
        // profile and sign-in and the admin API for the second password change; events sent while
        // stopped are never seen.
        this.userApi.getEventsSource().addObserver(this);
        this.adminApi.getEventsSource().addObserver(this);
    }

    @Override
    public void onStop() {
        this.adminApi.getEventsSource().deleteObserver(this);
        this.userApi.getEventsSource().deleteObserver(this);
    }

    @Override
    protected void updatePassword(@NonNull String newPassword) {
        this.newPassword = newPassword;
        // Login comes first because the password change needs a Session, which only the login
        // event supplies; the new password waits in a field until then.
        this.loginRequestId = this.userApi.login(RegistrationSession.getCurrent().getEmail(), this.initialPassword);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserLoggedInEvent) {
            UserLoggedInEvent event = (UserLoggedInEvent) data;
            if (event.getRequestId().equals(this.loginRequestId)) {
                this.loginRequestId = null;
                Session session = event.getSession();
                // The session is made current here because the later profile update and
                // organization sign-in read it back through Session.getCurrent().
                Session.setCurrent(getContext(), session);
                this.requestId = this.userApi.updatePassword(session, this.newPassword);
            }
        } else if (data instanceof UserLoginErrorEvent) {
           UserLoginErrorEvent event = (UserLoginErrorEvent) data;
            if (event.getRequestId().equals(this.loginRequestId)) {
                this.loginRequestId = null;
                // A failed login ends the chain before any password has been changed.
                onUpdatePasswordError(event.getError());
            }
        } else if (data instanceof PasswordUpdatedEvent) {
            PasswordUpdatedEvent event = (PasswordUpdatedEvent) data;
            UpdatePasswordRequestId reqId = event.getRequestId();
            // Password events carrying any other id are ignored.
            if (reqId.equals(this.requestId)) {
                // If the request id does not report isAdminUser, the same password, taken from the
                // request id, is sent to the admin API with the current admin session; if it does,
                // the flow moves on to the profile step.
                if (reqId.isAdminUser()) {
                    RegistrationSession regSession = RegistrationSession.getCurrent();
                    Uri avatar = regSession.getAvatar();
                    // With no avatar in the registration there is nothing to upload, so the
                    // profile update is skipped and the flow goes straight to organization
                    // sign-in.
                    if (avatar == null) {
                        onProfileUpdated();
                    } else {
                        UserProfileImpl profile = new UserProfileImpl();
                        profile.setFirstName(regSession.getFirstName());
                        profile.setLastName(regSession.getLastName());
                        // Names come from the registration session; the profile request finishes
                        // as a SuccessEvent or FailureEvent carrying this id.
                        this.requestId = this.userApi.updateProfile(Session.getCurrent(), profile, avatar);
                    }
                } else {
                    // Staff passwords are also stored alongside admin passwords
                    this.requestId = this.adminApi.updatePassword(AdminSession.getCurrent(), reqId.getPassword());
                }
            }
        } else if (data instanceof UpdatePasswordErrorEvent) {
            UpdatePasswordErrorEvent event = (UpdatePasswordErrorEvent) data;
            if (event.getRequestId().equals(this.requestId)) {
                this.requestId = null;
                onUpdatePasswordError(event.getError());
            }
        } else if (data instanceof SuccessEvent) {
            SuccessEvent event = (SuccessEvent) data;
            // requestId is not cleared here because onProfileUpdated immediately replaces it with
            // the sign-in id.
            if (event.getRequestId().equals(this.requestId)) {
                onProfileUpdated();
            }
        } else if (data instanceof FailureEvent) {
            FailureEvent event = (FailureEvent) data;
            if (event.getRequestId().equals(this.requestId)) {
                this.requestId = null;
                onUpdatePasswordError(event.getError());
            }
        } else if (data instanceof OrganizationSignedInEvent) {
            OrganizationSignedInEvent event = (OrganizationSignedInEvent) data;
            // Sign-in is the last step: its session replaces the current one and onPasswordUpdated
            // reports the whole chain as finished.
            if (event.getRequestId().equals(this.requestId)) {
                this.requestId = null;
                Session.setCurrent(getContext(), event.getSession());
                onPasswordUpdated();
            }
        } else if (data instanceof OrganizationSignInErrorEvent) {
            OrganizationSignInErrorEvent event = (OrganizationSignInErrorEvent) data;
            if (event.getRequestId().equals(this.requestId)) {
                this.requestId = null;
                onUpdatePasswordError(event.getError());
            }
        }
    }

    private void onProfileUpdated() {
        // Signs in to the child organization recorded in the registration session, using the
        // session stored after login.
        this.requestId = this.userApi.signInOrganization(Session.getCurrent(), RegistrationSession.getCurrent().getChildOrganizationId());
    }
}
