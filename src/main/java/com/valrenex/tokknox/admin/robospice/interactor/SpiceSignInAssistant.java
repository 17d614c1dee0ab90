/*
 * Signs an admin in and out through the admin RoboSpice service and broadcasts each outcome to
 * subscribers. signIn and signOut each build a request id and skip the call when that id is
 * already in progress. Otherwise they record the id and run an AdminLoginRequest or
 * AdminLogOutRequest under it. A successful sign-in stores a new AdminSession as current and a
 * successful sign-out clears it, in both cases before subscribers are told. restoreRequestListener
 * reattaches a listener to a request started earlier, chosen by the id's type or api name.
 */
package com.valrenex.tokknox.admin.robospice.interactor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.admin.interactor.AdminSignInRequestId;
import com.valrenex.tokknox.admin.interactor.SignInAssistant;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager;
import com.valrenex.tokknox.admin.robospice.request.AdminLogOutRequest;
import com.valrenex.tokknox.admin.robospice.request.AdminLoginRequest;
import com.valrenex.tokknox.app.SubscriberManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.interactor.BaseSpiceInteractor;
import com.valrenex.tokknox.robospice.model.ApiResponse;

import org.apache.commons.lang3.StringUtils;

public class SpiceSignInAssistant extends BaseSpiceInteractor implements SignInAssistant {

    private final SubscriberManager<SignInAssistant.Subscriber> subscriberManager
            = new SubscriberManager<SignInAssistant.Subscriber>();

    @Inject
    public SpiceSignInAssistant(@NonNull Context context, @NonNull AdminApiSpiceManager spiceManager) {
        super(context, spiceManager);
    }

    @Override
    protected void restoreRequestListener(@NonNull SpiceManager spiceManager, @NonNull RequestId requestId) {
        // Sign-in ids have their own type, while sign-out ids are plain RequestIds recognised by
        // the adminLogout api name; any other id is ignored.
        if (requestId instanceof AdminSignInRequestId) {
            AdminSignInRequestId reqId = (AdminSignInRequestId) requestId;
            // addListenerIfPending attaches only while the request is pending; if it is not,
            // SignInListener.onRequestNotFound falls back to the cached result.
            getSpiceManager().addListenerIfPending(AdminLoginRequest.Result.class, reqId, new SignInListener(reqId));
        } else if (StringUtils.equals(requestId.getApiName(), "adminLogout")) {
            getSpiceManager().addListenerIfPending(ApiResponse.class, requestId, new SignOutListener(requestId));
        }
    }

    @Override
    public void subscribe(@NonNull SignInAssistant.Subscriber subscriber) {
        subscriberManager.add(subscriber);
    }

    @Override
    public void unsubscribe(@NonNull SignInAssistant.Subscriber subscriber) {
        subscriberManager.remove(subscriber);
    }

    @Override
    @NonNull
    public AdminSignInRequestId signIn(@NonNull String email, @NonNull String password) {
        AdminSignInRequestId requestId = new AdminSignInRequestId(email, password);
        // When isRequestInProgress reports this id as in progress, no second login is sent and the
        // caller gets the id to match against the running request's callbacks.
        if (!isRequestInProgress(requestId)) {
            addRequest(requestId);
            SignInListener listener = new SignInListener(requestId);
            // ALWAYS_EXPIRED bypasses any cached login result, but the new result is still stored
            // under requestId, which onRequestNotFound relies on.
            getSpiceManager().execute(new AdminLoginRequest(email, password), requestId, DurationInMillis.ALWAYS_EXPIRED, listener);
        }
        return requestId;
    }

    @Override
    @NonNull
    public RequestId signOut(@NonNull AdminSession session) {
        RequestId requestId = new RequestId("adminLogout", session);
        if (!isRequestInProgress(requestId)) {
            addRequest(requestId);
            SignOutListener listener = new SignOutListener(requestId);
            getSpiceManager().execute(new AdminLogOutRequest(session), requestId, DurationInMillis.ALWAYS_EXPIRED, listener);
        }
        return requestId;
    }

    private class SignInListener implements PendingRequestListener<AdminLoginRequest.Result> {

        private final @NonNull AdminSignInRequestId requestId;

        public SignInListener(@NonNull AdminSignInRequestId requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onRequestNotFound() {
            // Reached when a restored listener finds no pending request, for example because the
            // login already finished; the cached result, of any age, comes back to this same
            // listener.
            getSpiceManager().getFromCache(AdminLoginRequest.Result.class, requestId,
                    DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestSuccess(AdminLoginRequest.Result result) {
            if (result != null) {
                // The id leaves the in-progress requests first, and the session is stored before
                // the loop so subscribers already see it as current.
                removeRequest(requestId);
                AdminSession.setCurrent(getContext(), new AdminSession(result.email, result.authParams));
                for (SignInAssistant.Subscriber s : subscriberManager.getSubscribers()) {
                    s.onSignedIn(SpiceSignInAssistant.this, requestId);
                }
            } else {
                // A null result is handled as a failure with no exception, which also removes the
                // id.
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Removing the id lets a later signIn with the same id send a new request.
            removeRequest(requestId);
            for (SignInAssistant.Subscriber s : subscriberManager.getSubscribers()) {
                s.onSignInError(SpiceSignInAssistant.this, requestId, e);
            }
        }
    }

    private class SignOutListener extends ApiResponseListener {

        public SignOutListener(@NonNull RequestId requestId) {
            super(requestId);
        }

        @Override
        protected void onSuccess() {
            // Clearing the current session before notifying means subscribers already see no admin
            // signed in.
            AdminSession.setCurrent(getContext(), null);
            for (SignInAssistant.Subscriber s : subscriberManager.getSubscribers()) {
                s.onSignedOut(SpiceSignInAssistant.this, getRequestId());
            }
        }

        @Override
        protected void onFailure(@Nullable Throwable error) {
            // The current session is left as it was when sign-out fails.
            for (SignInAssistant.Subscriber s : subscriberManager.getSubscribers()) {
                s.onSignOutError(SpiceSignInAssistant.this, getRequestId(), error);
            }
        }

    }

}
