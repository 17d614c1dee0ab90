/*
 * Contract for admin sign-in and sign-out. signIn returns an AdminSignInRequestId and signOut
 * returns a plain RequestId. Registered subscribers are handed that ID with either success or an
 * error whose cause may be null, which lets them pair each callback with the call that started it.
 */
package com.valrenex.tokknox.admin.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;

public interface SignInAssistant extends ActivityLifeCycleListener
{
    void subscribe(@NonNull Subscriber subscriber);

    void unsubscribe(@NonNull Subscriber subscriber);

    @NonNull
    AdminSignInRequestId signIn(@NonNull String username, @NonNull String password);

    @NonNull
    RequestId signOut(@NonNull AdminSession session);

    interface Subscriber
    {
        void onSignedIn(@NonNull SignInAssistant assistant,
                        @NonNull AdminSignInRequestId reqId);

        void onSignInError(@NonNull SignInAssistant assistant,
                           @NonNull AdminSignInRequestId reqId,
                           @Nullable Throwable cause);

        void onSignedOut(@NonNull SignInAssistant assistant,
                         @NonNull RequestId reqId);

        void onSignOutError(@NonNull SignInAssistant assistant,
                            @NonNull RequestId reqId,
                            @Nullable Throwable cause);
    }
}
