package com.valrenex.tokknox.users.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;

import java.util.List;

/**
 * Roster loading with caller-chosen source. Results go to every subscriber, and each one matches
 * them to its own request by the RequestId returned from get.
 */
public interface RosterRetriever extends ActivityLifeCycleListener {
    void subscribe(@NonNull Subscriber subscriber);
    void unsubscribe(@NonNull Subscriber subscriber);

    /**
     * Submits new request for roster loading.
     * @param session Current user's session to be used to load roster.
     * @param cachedOnly {@code true} to load users' roster from DB (local cache), {@code false}
     *                                to fetch roster from backend.
     * @return Request ID (this ID allows to find definite callback).
     */
    @NonNull
    RequestId get(@NonNull Session session, boolean cachedOnly);


    /**
     * A request ends with exactly one of these callbacks, keyed by the RequestId from get.
     * Subscribers must ignore IDs they did not issue.
     */
    public interface Subscriber {
        /**
         * Called when roster was loaded.
         * @param requestId Request ID.
         * @param roster Current user's roster.
         */
        void onRosterLoaded(@NonNull RosterRetriever sender, @NonNull RequestId requestId,
                            @NonNull List<User> roster);

        /**
         * Called on roster loading error.
         * @param requestId Request ID.
         * @param error Error that has occurred during roster loading (can be {@code null}).
         */
        void onLoadRosterError(@NonNull RosterRetriever sender, @NonNull RequestId requestId,
                               @Nullable Throwable error);

        /**
         * Called on cache miss.
         * @param requestId Request ID.
         */
        void onCacheMiss(@NonNull RosterRetriever sender, @NonNull RequestId requestId);
    }
}
