/*
 * Drives the admin sign-in form. On start it either shows the credential fields or, if an admin
 * session already exists, asks the querier which orgs that admin administers. Submitting validates
 * both fields, signs out a different signed-in admin first, then signs in and runs the same org
 * query. Each async call stores its request id, and each callback acts only on a matching id,
 * clearing it once handled. The form must be set before onStart or submit, because those paths use
 * it without checks.
 */
package com.valrenex.tokknox.login.admin;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.tokknox.admin.interactor.AdminRightsQuerier;
import com.valrenex.tokknox.admin.interactor.AdminSignInRequestId;
import com.valrenex.tokknox.admin.interactor.SignInAssistant;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Session;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AdminLoginFormPresenterImpl implements AdminLoginFormPresenter, SignInAssistant.Subscriber, AdminRightsQuerier.Subscriber {

    private final Resources resources;
    private final SignInAssistant signInAssistant;
    private final AdminRightsQuerier querier;

    private AdminLoginForm form;
    /**
     * Id of the pending admin-rights query, or null when none is outstanding. A result with any
     * other id is ignored.
     */
    private RequestId queryReqId;

    /**
     * Pending sign-in and sign-out ids are matched against callback ids in the same way as the
     * query id.
     */
    private AdminSignInRequestId signInReqId;
    private RequestId signOutReqId;

    @Inject
    public AdminLoginFormPresenterImpl(@NonNull Resources resources, @NonNull SignInAssistant assistant, @NonNull AdminRightsQuerier querier) {
        this.resources = resources;
        this.signInAssistant = assistant;
        this.querier = querier;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        signInAssistant.onCreate(savedInstanceState);
        querier.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        signInAssistant.onSaveInstanceState(outState);
        querier.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Each collaborator is subscribed before it starts, and in onStop it is stopped before it
        // is unsubscribed, so this presenter stays registered for the whole started span.
        signInAssistant.subscribe(this);
        signInAssistant.onStart();

        querier.subscribe(this);
        querier.onStart();

        // With no admin session, the fields are shown with the generic instruction. Otherwise the
        // fields stay hidden until the query decides whether the form closes or reappears.
        AdminSession session = AdminSession.getCurrent();
        if (session == null) {
            showInputFields(null);
        } else {
            queryAdminPrivilege(session);
        }
    }

    @Override
    public void onStop() {
        querier.onStop();
        querier.unsubscribe(this);

        signInAssistant.onStop();
        signInAssistant.unsubscribe(this);
    }

    @Override
    public void setForm(@NonNull AdminLoginForm form) {
        this.form = form;
    }

    /**
     * Validates the entered credentials and, if present, starts the sign in.
     */
    @Override
    public void onSubmitButtonClicked() {
        boolean proceed = true;

        String username = form.getUsername();
        // isBlank counts null, empty and whitespace-only text as missing. The password is checked
        // even if the username fails, so both errors appear in one pass.
        if (StringUtils.isBlank(username)) {
            proceed = false;

            form.showUsernameError(true, resources.getString(R.string.error_msg_email_missing));
        } else {
            form.showUsernameError(false, null);
        }

        String password = form.getPassword();
        if (StringUtils.isBlank(password)) {
            proceed = false;

            form.showPasswordError(true, resources.getString(R.string.error_msg_password_missing));
        } else {
            form.showPasswordError(false, null);
        }

        if (proceed) {
            AdminSession session = AdminSession.getCurrent();
            // The usernames are compared ignoring case. With no session, or the same account in
            // any case, it signs in directly. Only a different account is signed out first.
            if ((session != null) &&
                    !StringUtils.equalsIgnoreCase(session.getUsername(), username)) {
                // another admin account is still signed in --> sign it out first before
                // signing in the new account
                signOutAdmin(session);
            } else {
                signInAdmin();
            }
        }
    }

    @Override
    public void onSignedIn(@NonNull SignInAssistant assistant, @NonNull AdminSignInRequestId requestId) {
        // On success, the org query runs for whatever admin session is current after the sign-in.
        if (requestId.equals(signInReqId)) {
            signInReqId = null;

            queryAdminPrivilege(AdminSession.getCurrent());
        }
    }

    @Override
    public void onSignInError(@NonNull SignInAssistant assistant, @NonNull AdminSignInRequestId requestId, @Nullable Throwable error) {
        // The progress dialog closes, the error shows, and the fields return with the generic
        // instruction so the user can retry.
        if (requestId.equals(signInReqId)) {
            signInReqId = null;

            form.showProgress(false, null);
            form.showError(resources.getString(R.string.error_msg_sign_in_failure), error);
            showInputFields(null);
        }
    }

    @Override
    public void onSignedOut(@NonNull SignInAssistant assistant, @NonNull RequestId requestId) {
        // The sign-in reads the credentials from the form again at this moment, not the values
        // that were validated earlier.
        if (requestId.equals(signOutReqId)) {
            signOutReqId = null;

            signInAdmin();
        }
    }

    @Override
    public void onSignOutError(@NonNull SignInAssistant assistant, @NonNull RequestId requestId, @Nullable Throwable error) {
        // A failed sign-out still goes on to sign in the new account, just as a successful one
        // does.
        if (requestId.equals(signOutReqId)) {
            signOutReqId = null;

            signInAdmin();
        }
    }

    @Override
    public void onAdministeringOrgsRetrieved(@NonNull AdminRightsQuerier querier, @NonNull RequestId requestId, @NonNull Set<String> orgIds) {
        if (requestId.equals(queryReqId)) {
            queryReqId = null;

            // This closes the sign-in dialog kept open from signInAdmin. On the onStart path no
            // dialog was shown.
            form.showProgress(false, null);

            // Example: if the current Session's org is X and orgIds is {X, Y}, the form closes. If
            // there is no Session, its org is blank, or orgIds lacks it, the fields return, and
            // the instruction names the admin session's username when one exists.
            String currentOrgId = null;
            Session current = Session.getCurrent();
            if (current != null) {
                currentOrgId = current.getOrgId();
            }
            if (StringUtils.isNotBlank(currentOrgId) && orgIds.contains(currentOrgId)) {
                // user is an admin of the current org
                form.dismiss();
            } else {
                // user not an admin of the current org
                AdminSession adminSession = AdminSession.getCurrent();
                showInputFields(adminSession != null ? adminSession.getUsername() : null);
            }
        }
    }

    @Override
    public void onQueryAdministeringOrgsFailed(@NonNull AdminRightsQuerier querier, @NonNull RequestId requestId, @Nullable Throwable error) {
        if (requestId.equals(queryReqId)) {
            queryReqId = null;

            form.showProgress(false, null);
            form.showError(resources.getString(R.string.activity_admin_sign_in_query_error_msg), error);
            showInputFields(null);
        }
    }

    private void signOutAdmin(AdminSession session) {
        // The progress dialog stays up through sign-out and the following sign-in, because
        // onSignedOut does not dismiss it.
        form.showProgress(true, resources.getString(R.string.progress_msg_sign_out));

        signOutReqId = signInAssistant.signOut(session);
    }

    private void signInAdmin() {
        form.showProgress(true, resources.getString(R.string.progress_msg_sign_in));

        signInReqId = signInAssistant.signIn(form.getUsername(), form.getPassword());
    }

    private void queryAdminPrivilege(AdminSession session) {
        // This hides the fields while waiting but starts no progress dialog of its own.
        form.showInputFields(false);

        queryReqId = querier.getAdministeringOrgs(session);
    }

    private void showInputFields(String currentAdminUsername) {
        form.showInputFields(true);

        // A null username selects the generic instruction. Otherwise the username fills the format
        // string's placeholder.
        if (currentAdminUsername == null) {
            form.setInstruction(resources.getString(R.string.activity_admin_sign_in_instruction));
        } else {
            form.setInstruction(String.format(resources.getString(R.string.activity_admin_sign_in_instruction_with_email_format), currentAdminUsername));
        }
    }

}
