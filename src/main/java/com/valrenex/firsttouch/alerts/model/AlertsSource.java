/*
 * Declares loading alerts from their origin. loadLatest fetches one group's messages up to a given
 * time, and loadUnreadMessages fetches unread message ids for several groups, optionally from
 * cache. Each returns a Parcelable token that the listener callbacks carry back and that the
 * matching cancel method accepts. A cache miss for unread ids has its own callback, separate from
 * failure, and SimpleListener gives empty defaults.
 */
package com.valrenex.firsttouch.alerts.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface AlertsSource {

    /**
     * Token returned by loadLatest; it repeats that call's group id and until time.
     */
    interface RequestToken extends Parcelable {
        String getGroupId();
        DateTime getUntil();
    }

    /**
     * Request token to differentiate between different request types since other types of other {@link RequestToken} also exist
     */
    interface LoadUnreadMessageIdsRequestToken extends Parcelable {
        /**
         * This token type does not extend RequestToken, so the two kinds of token are told apart
         * by type and each has its own cancel method.
         */
        @NonNull Set<String> getAlertGroupIds();
        /**
         * The token carries a user id although loadUnreadMessages takes none, so the
         * implementation supplies it.
         */
        @NonNull String getUserId();
    }

    interface Listener {

        void onMessagesLoaded(@NonNull AlertsSource source,
                              @NonNull RequestToken request,
                              @NonNull List<Alert> messages);

        void onMessagesFailedToLoad(@NonNull AlertsSource source,
                                    @NonNull RequestToken request,
                                    Exception e);

        void onUnreadMessageIdsLoaded(@NonNull AlertsSource source,
                                      @NonNull LoadUnreadMessageIdsRequestToken request,
                                      @NonNull Set<String> messageIds);

        /**
         * A cache miss is kept apart from a failure; the token shows which groups were asked for.
         */
        void onUnreadMessageIdsNotFoundInCache(@NonNull AlertsSource source,
                                               @NonNull LoadUnreadMessageIdsRequestToken request);

        void onUnreadMessageIdsFailedToLoad(@NonNull AlertsSource source,
                                            @NonNull LoadUnreadMessageIdsRequestToken request,
                                            Exception e);
    }

    class SimpleListener implements  Listener {

        @Override
        public void onMessagesLoaded(@NonNull AlertsSource source,
                                     @NonNull RequestToken request,
                                     @NonNull List<Alert> messages) {}

        @Override
        public void onMessagesFailedToLoad(@NonNull AlertsSource source,
                                           @NonNull RequestToken request,
                                           Exception e) {}

        @Override
        public void onUnreadMessageIdsLoaded(@NonNull AlertsSource source,
                                      @NonNull LoadUnreadMessageIdsRequestToken request,
                                      @NonNull Set<String> messageIds) {}

        @Override
        public void onUnreadMessageIdsNotFoundInCache(@NonNull AlertsSource source,
                                               @NonNull LoadUnreadMessageIdsRequestToken request) {}

        @Override
        public void onUnreadMessageIdsFailedToLoad(@NonNull AlertsSource source,
                                            @NonNull LoadUnreadMessageIdsRequestToken request,
                                            Exception e) {}
    }

    void addListener(@NonNull Listener listener);
    void removeListener(@NonNull Listener listener);

    /**
     * Loads messages of the given group up to {@code until}. Results are reported via {@link Listener}.
     */
    RequestToken loadLatest(@NonNull String groupId, @NonNull DateTime until);

    /**
     * Takes the token that loadLatest returned for the load being cancelled.
     */
    void cancelLoadLatest(@NonNull RequestToken requestToken);

    /**
     * Loads ids of unread messages of the given alert groups. Results are reported via {@link Listener}.
     *
     * @return Load request token to identify results returned through listeners
     */
    LoadUnreadMessageIdsRequestToken loadUnreadMessages(@NonNull Set<String> alertGroupIds, boolean fromCache);

    void cancelLoadUnreadMessageIds(@NonNull LoadUnreadMessageIdsRequestToken requestToken);
}
