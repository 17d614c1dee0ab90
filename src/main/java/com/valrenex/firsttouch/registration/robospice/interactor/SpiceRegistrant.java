/*
 * Sends admin-registration and welcome-email requests through a RoboSpice manager and passes each
 * outcome to every subscribed Listener. Each public call builds a request id. If no request with
 * that id is in progress, the call records the id with addRequest and executes the request with an
 * inner listener bound to that id. When the base class restores pending requests,
 * restoreRequestListener reattaches the matching listener kind, chosen by the runtime type of the
 * id. Both inner listener classes read the same SubscriberManager.
 */
package com.valrenex.firsttouch.registration.robospice.interactor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.valrenex.firsttouch.registration.interactor.RegisterRequestId;
import com.valrenex.firsttouch.registration.interactor.Registrant;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager;
import com.valrenex.tokknox.admin.robospice.request.RegisterAdminUserRequest;
import com.valrenex.tokknox.admin.robospice.request.SendWelcomeEmailRequest;
import com.valrenex.tokknox.app.SubscriberManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.interactor.BaseSpiceInteractor;
import com.valrenex.tokknox.robospice.model.ApiResponse;

public class SpiceRegistrant extends BaseSpiceInteractor implements Registrant {
    /**
     * Shared by both inner listener classes. Every success or failure callback loops over all
     * current subscribers.
     */
    private SubscriberManager<Listener>    subscriberManager = new SubscriberManager<>();

    @Inject
    @SuppressWarnings("unchecked")
    public SpiceRegistrant(@NonNull Context context, @NonNull AdminApiSpiceManager spiceManager) {
        super(context,  spiceManager);
    }

    @Override
    protected void restoreRequestListener(@NonNull SpiceManager spiceManager, @NonNull RequestId requestId) {
        // Registration ids get a registration listener back; any other id is a welcome-email
        // request and gets a welcome-email listener back.
        if (requestId instanceof RegisterRequestId) {
            RegisterRequestId reqId = (RegisterRequestId) requestId;
            // addListenerIfPending only attaches the listener if RoboSpice still has the request
            // pending. A request that already finished produces no callback here.
            spiceManager.addListenerIfPending(ApiResponse.class, reqId, new RegisterRequestListener(reqId));
        } else {
            spiceManager.addListenerIfPending(ApiResponse.class, requestId, new RequestWelcomeEmailListener(requestId));
        }
    }

    @Override
    public void subscribe(@NonNull Listener listener) {
        subscriberManager.add(listener);
    }

    @Override
    public void unsubscribe(@NonNull Listener listener) {
        subscriberManager.remove(listener);
    }

    @Override
    @NonNull
    public RegisterRequestId registerAdmin(@NonNull String firstName, @NonNull String lastName,
                                           @NonNull String email, @NonNull String phone) {
        // The id is the RoboSpice cache key and the in-progress check key. It is returned whether
        // or not a new request starts, so callers can match later callbacks against it.
        RegisterRequestId cacheKey = new RegisterRequestId(firstName, lastName, email, phone);
        if (!isRequestInProgress(cacheKey)) {
            addRequest(cacheKey);
            getSpiceManager().execute(new RegisterAdminUserRequest(firstName, lastName, email, phone),
                    cacheKey, -1L, new RegisterRequestListener(cacheKey));
        }
        return cacheKey;
    }

    @Override
    @NonNull
    public RequestId requestWelcomeEmail(@NonNull AdminSession session) {
        // Keyed by a fixed name plus the session, so a repeat call for the same session while the
        // first is running starts nothing new.
        RequestId requestId = new RequestId("adminSendWelcomeEmail", session);

        if (!isRequestInProgress(requestId)) {
            addRequest(requestId);
            getSpiceManager().execute(new SendWelcomeEmailRequest(session), requestId, -1L,
                    new RequestWelcomeEmailListener(requestId));
        }

        return requestId;
    }

    /**
     * Reports welcome-email outcomes to subscribers, passing this registrant and the id the
     * request was started with.
     */
    private class RequestWelcomeEmailListener extends ApiResponseListener {
        public RequestWelcomeEmailListener(@NonNull RequestId requestId) {
            super(requestId);
        }

        @Override
        protected void onSuccess() {
            for (Listener l : subscriberManager.getSubscribers()) {
                l.onWelcomeEmailRequested(SpiceRegistrant.this, getRequestId());
            }
        }

        @Override
        protected void onFailure(@Nullable Throwable error) {
            for (Listener l : subscriberManager.getSubscribers()) {
                l.onRequestWelcomeEmailError(SpiceRegistrant.this, getRequestId(), error);
            }
        }
    }

    private class RegisterRequestListener extends ApiResponseListener {
        public RegisterRequestListener(@NonNull RegisterRequestId requestId) {
            super(requestId);
        }

        @Override
        protected void onSuccess() {
            for (Listener l : subscriberManager.getSubscribers()) {
                // The cast holds because this listener's constructor accepts only a
                // RegisterRequestId, and restoreRequestListener builds it only for ids of that
                // type.
                l.onAdminRegistered(SpiceRegistrant.this, (RegisterRequestId) getRequestId());
            }
        }

        @Override
        protected void onFailure(@Nullable Throwable error) {
            // error may be null; subscribers receive it unchanged.
            for (Listener l : subscriberManager.getSubscribers()) {
                l.onRegisterAdminError(SpiceRegistrant.this, (RegisterRequestId) getRequestId(), error);
            }
        }
    }
}
