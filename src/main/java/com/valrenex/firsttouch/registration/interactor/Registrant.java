package com.valrenex.firsttouch.registration.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;

/**
 * Registers new admin users and asks the server to welcome them. Outcomes reach the subscribed
 * listeners, matched by the request id each call returns.
 */
public interface Registrant extends ActivityLifeCycleListener {

    void subscribe(@NonNull Listener listener);

    void unsubscribe(@NonNull Listener listener);

    /**
     * Registers an admin user; the server then sends the user a verification code. The returned
     * id is the one passed back to onAdminRegistered or onRegisterAdminError.
     */
    @NonNull
    RegisterRequestId registerAdmin(@NonNull String firstName, @NonNull String lastName,
                                    @NonNull String email, @NonNull String phone);

    /**
     * Asks the server to send the welcome email to the admin of the given session. The returned id
     * is the one passed back to onWelcomeEmailRequested or onRequestWelcomeEmailError.
     */
    @NonNull
    RequestId requestWelcomeEmail(@NonNull AdminSession session);

    interface Listener {

        void onAdminRegistered(@NonNull Registrant registrant, @NonNull RegisterRequestId requestId);

        /**
         * Called when the registration fails; error may be null.
         */
        void onRegisterAdminError(@NonNull Registrant registrant,
                                  @NonNull RegisterRequestId requestId,
                                  @Nullable Throwable error);

        void onWelcomeEmailRequested(@NonNull Registrant registrant, @NonNull RequestId requestId);

        /**
         * Called when the welcome email request fails; error may be null.
         */
        void onRequestWelcomeEmailError(@NonNull Registrant registrant,
                                        @NonNull RequestId requestId,
                                        @Nullable Throwable error);
    }
}
