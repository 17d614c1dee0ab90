package com.valrenex.tokknox.alerts.model;

import android.support.annotation.NonNull;

import java.util.Set;

public interface AlertsSource {

    /**
     * Listeners receive the results of every load and forget call made on this source.
     */
    void addListener(@NonNull final AlertsSourceListener listener);

    void removeListener(@NonNull final AlertsSourceListener listener);

    /**
     * Forgets the alerts with the given IDs.
     */
    void forget(@NonNull final Set<String> toRemove);

    /**
     * Load alerts from the alerts source in the given range.
     *
     * @param offset the first item to load from the list of alerts
     * @param limit the maximum number of alerts to load. This value is used as a hint
     *              to the data source and may not be honoured.
     */
    void load(final int offset, final int limit);

    /**
     * Load alerts from the alert source in the given range.
     *
     * @param offset the first item to load from the list of alerts.
     * @param limit the maximum number of alerts to load. This value is used as a hint
     *              to the data source and may not be honoured.
     * @param fromCache If {@code true} the data will be read from the data source cache.
     */
    void load(final int offset, final int limit, final boolean fromCache);

    /**
     * Loads the alert specified by {@code cacheKey}; the result is reported via
     * {@link AlertsSourceListener#onAlertLoaded(AlertsSource, Alert)}.
     *
     * @param cacheKey The key to use to lookup the {@link Alert} data.
     */
    void load(@NonNull final String cacheKey);

    /**
     * Loads the alert specified by {@code cacheKey}; the result is reported via
     * {@link AlertsSourceListener#onAlertLoaded(AlertsSource, Alert)}.
     *
     * @param cacheKey      The key to use to lookup the {@link Alert} data.
     * @param fromCache     If {@code true} the data will be read from the data source cache. If {@code false}
     *                      the data will be reloaded from the data source
     */
    void load(@NonNull final String cacheKey, final boolean fromCache);

    /**
     * Callbacks for list loads, single alert loads and cache misses; both the not-found and
     * not-in-cache variants carry the key that was looked up.
     */
    public static interface AlertsSourceListener {

        void onAlertsLoaded(final AlertsSource source, final AlertsList alerts);

        void onAlertsFailedToLoad(final AlertsSource source, final Exception ex);

        void onAlertsNotFoundInCache(final AlertsSource source);

        void onAlertLoaded(final AlertsSource source, final Alert data);

        void onAlertNotFound(final AlertsSource source, final String cacheKey);

        void onAlertFailedToLoad(final AlertsSource source, final String cacheKey, final Exception ex);

        void onAlertNotFoundInCache(final AlertsSource source, final String cacheKey);
    }

    /**
     * Convenience class to avoid implementing methods that aren't needed in implementing classes.
     */
    public static class SimpleAlertsSourceListener implements AlertsSourceListener {

        @Override
        public void onAlertsLoaded(final AlertsSource source, final AlertsList alerts) {}

        @Override
        public void onAlertsFailedToLoad(final AlertsSource source, final Exception ex) {}

        @Override
        public void onAlertsNotFoundInCache(final AlertsSource source) {}

        @Override
        public void onAlertLoaded(AlertsSource source, Alert data) {}

        @Override
        public void onAlertNotFound(AlertsSource source, String cacheKey) {}

        @Override
        public void onAlertFailedToLoad(AlertsSource source, String cacheKey, Exception ex) {}

        @Override
        public void onAlertNotFoundInCache(AlertsSource source, String cacheKey) {}
    }
}
