/*
 * Declares local storage for alerts. load reads cached alerts for a set of groups, a starting time
 * and a count, and answers through listeners along with its request token. save and delete return
 * no token, so their callbacks identify the outcome by count or by message id. SimpleListener
 * gives empty defaults.
 */
package com.valrenex.firsttouch.alerts.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface AlertsCache {

    /**
     * The token repeats the load parameters, so a listener can tell which load a result answers.
     */
    interface RequestToken extends Parcelable {
        Set<String> getGroupIds();
        DateTime getAfter();
        int getCount();
    }

    interface Listener {

        void onCacheLoaded(@NonNull AlertsCache source,
                           @NonNull RequestToken request,
                           @NonNull List<Alert> cachedMessages,
                           Map<String, DateTime> latestCacheTime);

        void onCacheFailedToLoad(@NonNull AlertsCache source,
                                 @NonNull RequestToken request,
                                 Exception e);

        void onCacheSaved(@NonNull AlertsCache source, int count);

        void onCacheFailedToSave(@NonNull AlertsCache source, Exception e);

        void onCacheDeleted(@NonNull AlertsCache source, @NonNull String messageId);

        void onCacheFailedToDelete(@NonNull AlertsCache source, @NonNull String messageId, Exception e);
    }

    class SimpleListener implements Listener {

        @Override
        public void onCacheLoaded(@NonNull AlertsCache source,
                                  @NonNull RequestToken request,
                                  @NonNull List<Alert> cachedMessages,
                                  Map<String, DateTime> latestCacheTime) {}

        @Override
        public void onCacheFailedToLoad(@NonNull AlertsCache source,
                                        @NonNull RequestToken request,
                                        Exception e) {}

        @Override
        public void onCacheSaved(@NonNull AlertsCache source, int count) {}

        @Override
        public void onCacheFailedToSave(@NonNull AlertsCache source, Exception e) {}

        @Override
        public void onCacheDeleted(@NonNull AlertsCache source, @NonNull String messageId) {}

        @Override
        public void onCacheFailedToDelete(@NonNull AlertsCache source, @NonNull String messageId, Exception e) {}
    }

    void addListener(@NonNull Listener listener);
    void removeListener(@NonNull Listener listener);

    /**
     * getLatestCacheTime says whether this load also reports the latest cached time per group
     * (latestCacheTime in onCacheLoaded).
     */
    RequestToken load(@NonNull Set<String> groupIds, @NonNull DateTime after, int count, boolean getLatestCacheTime);
    /**
     * save and delete return nothing; their outcomes are matched through the saved count or the
     * message id in the callbacks.
     */
    void save(@NonNull List<Alert> alerts);

    void delete(@NonNull String messageId);
}
