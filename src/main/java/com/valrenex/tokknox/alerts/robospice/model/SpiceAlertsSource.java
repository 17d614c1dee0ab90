/*
 * Loads alert lists and single alerts through a RoboSpice manager, either from the network or only
 * from its cache, and passes every outcome on to the registered listeners. Network loads go
 * through CachedSpiceRequest, so each result is also stored in the cache: under a fixed key for
 * lists and under the alert ID for single alerts. Later cache-only loads read those entries back.
 * A set of forgotten alert IDs is kept as JSON in private shared preferences. It is read once at
 * construction, rewritten when forget adds new IDs, and used to drop items from list results
 * before listeners see them. start() must run before any load is executed.
 */
package com.valrenex.tokknox.alerts.robospice.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.alerts.model.AlertListItem;
import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.alerts.model.AlertsSource;
import com.valrenex.tokknox.alerts.robospice.AlertsApiService;
import com.valrenex.tokknox.alerts.robospice.request.GetAlertRequest;
import com.valrenex.tokknox.alerts.robospice.request.GetAlertsRequest;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.robospice.TokKnoxApiException;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SpiceAlertsSource implements AlertsSource {
    /**
     * Every list load uses this one key, whatever its start and count, so a cache-only list load
     * returns whichever page the last network list load stored.
     */
    private static final String CACHE_KEY_ALERTS_LIST = "AlertsList";
    private static final String PREF_FILE = "SpiceAlertsSource.pref";
    private static final String PREF_KEY_FORGOTTEN_ALERT_IDS = "ForgottenAlertIds";

    private Context context;
    private String alertsGroupId;
    /**
     * All list loads share this listener, while single-alert loads create a new listener per call
     * so that each one keeps its alert ID.
     */
    private AlertsListRequestListener alertsListListener = new SpiceAlertsSource.AlertsListRequestListener();
    private SpiceManager spiceMgr;
    private List<AlertsSourceListener> listeners;
    /**
     * Stays null until preferences hold a saved set or forget() is first called, so every reader
     * checks for null first.
     */
    private Set<String> forgottenAlertIds;
    /**
     * Maximum age in milliseconds for cache-only loads; the default 0 is the RoboSpice
     * always-returned duration, so cached data is given back whatever its age.
     */
    private long cacheExpiry = 0l;

    public SpiceAlertsSource(@NonNull Context context) {
        this.spiceMgr = new SpiceManager(AlertsApiService.class);
        this.context = context.getApplicationContext();

        // Reads the IDs saved by forget(); if the entry is missing, the set stays null.
        String json = this.context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(PREF_KEY_FORGOTTEN_ALERT_IDS, null);

        if (json != null) {
            Type type = new TypeToken<Set<String>>() {}.getType();
            // The anonymous TypeToken subclass keeps the generic Set<String> type, which a plain
            // class literal would lose, so Gson builds the right collection.
            this.forgottenAlertIds = GsonFactory.obtain().fromJson(json, type);
        }
    }
    

    @Override
    public void addListener(@NonNull AlertsSourceListener l) {
        if (this.listeners == null) {
            this.listeners = new LinkedList<>();
        }

        // Duplicates are judged by equals, so registering the same listener twice still notifies
        // it only once per event.
        if (!this.listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull AlertsSourceListener l) {
        if (this.listeners != null) {
            this.listeners.remove(l);
        }
    }

    public void start() {
        this.spiceMgr.start(this.context);
    }

    public void stop() {
        this.spiceMgr.shouldStop();
    }

    public void setAlertsGroupId(@NonNull String id) {
        this.alertsGroupId = id;
    }

    public void setCacheExpiryDuration(long milliseconds) {
        // Accepts positive values, 0 and -1, and rejects any other negative: -5, for example,
        // passes the first test and both inequality tests, so it throws. In RoboSpice -1 means
        // always expired, which makes every cache-only load report not found in cache.
        if (milliseconds <= 0l && 0l != milliseconds && -1l != milliseconds) {
            throw new IllegalArgumentException("Argument out of range");
        }

        this.cacheExpiry = milliseconds;
    }

    @Override
    public void load(int start, int count) {
        load(start, count, false);
    }

    @Override
    public void load(int start, int count, boolean fromCache) {
        if (fromCache) {
            // Only reads the cache, and a missing or too old entry arrives as a null success,
            // which the listener reports as not found in cache.
            spiceMgr.getFromCache(AlertsList.class, CACHE_KEY_ALERTS_LIST, this.cacheExpiry, alertsListListener);
        }
        else {
            GetAlertsRequest req = new GetAlertsRequest(this.alertsGroupId, start, count);
            // A duration of -1 treats any stored copy as expired, so the request goes to the
            // network and writes its result under the list key; accepting a dirty cache lets the
            // stale copy be delivered as well.
            CachedSpiceRequest<AlertsList> cachedReq = new CachedSpiceRequest<>(req, CACHE_KEY_ALERTS_LIST, -1L);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, alertsListListener);
        }
    }

    @Override
    public void load(@NonNull String alertId) {
        if (this.alertsGroupId == null) {
            // Only this overload checks the group ID; the two-argument overload goes straight to
            // the request.
            throw new UnsupportedOperationException("Not yet assigned alerts group ID through setAlertsGroupId()");
        }

        load(alertId, false);
    }

    @Override
    public void load(@NonNull String alertId, boolean fromCache) {
        if (fromCache) {
            spiceMgr.getFromCache(Alert.class, alertId, this.cacheExpiry, new AlertRequestListener(alertId));
        }
        else {
            GetAlertRequest req = new GetAlertRequest(alertId);
            // Each alert is cached under its own ID, which is the key the cache-only branch above
            // reads.
            CachedSpiceRequest<Alert> cachedReq = new CachedSpiceRequest<>(req, alertId, -1L);
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, new AlertRequestListener(alertId));
        }
    }

    @Override
    public void forget(@NonNull Set<String> alertIds) {
        // An empty set is rejected before anything is created or stored.
        if (alertIds.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID");
        }

        if (this.forgottenAlertIds == null) {
            this.forgottenAlertIds = new HashSet<>();
        }

        // addAll returns true only when at least one ID is new, so preferences are rewritten only
        // on a real change, and apply() writes them asynchronously.
        if (this.forgottenAlertIds.addAll(alertIds)) {
            SharedPreferences prefs = this.context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_FORGOTTEN_ALERT_IDS,
                    GsonFactory.obtain().toJson(this.forgottenAlertIds)
            ).apply();
        }
    }

    private class AlertsListRequestListener implements RequestListener<AlertsList> {
        @Override
        public void onRequestFailure(SpiceException e) {
            // Listeners are still told of the failure when the exception is null.
            if (e != null) {
                e.printStackTrace();
            }

            if (listeners != null && listeners.size() > 0) {
                for (SpiceAlertsSource.AlertsSourceListener l : listeners) {
                    l.onAlertsFailedToLoad(SpiceAlertsSource.this, e);
                }
            }
        }

        @Override
        public void onRequestSuccess(AlertsList result) {
            // With no listeners nothing is done, not even the forgotten-item filtering.
            if (listeners == null || listeners.size() == 0) {
                return;
            }

            if (result == null) {
                // Cache not found
                for (SpiceAlertsSource.AlertsSourceListener l : listeners) {
                    l.onAlertsNotFoundInCache(SpiceAlertsSource.this);
                }
            }
            else {
                // Remove previously forgotten items
                if (forgottenAlertIds != null && forgottenAlertIds.size() > 0) {
                    // Matches are gathered first and removed after the loop, since removing inside
                    // the for-each over result would break its iteration; with forgotten IDs {a}
                    // and items a, b, c, listeners receive b and c.
                    LinkedList<AlertListItem> excluded = null;
                    for (AlertListItem item : result) {
                        if (forgottenAlertIds.contains(item.getId())) {
                            if (excluded == null) {
                                excluded = new LinkedList<>();
                            }
                            excluded.add(item);
                        }
                    }

                    if (excluded != null) {
                        result.removeAll(excluded);
                    }
                }

                // Call listeners
                for (SpiceAlertsSource.AlertsSourceListener l : listeners) {
                    l.onAlertsLoaded(SpiceAlertsSource.this, result);
                }
            }
        }
    }


    private class AlertRequestListener implements RequestListener<Alert> {
        private String id;

        public AlertRequestListener(String id) {
            this.id = id;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // A "Message not found" cause, compared case-insensitively, reaches listeners as not
            // found; other failures and null exceptions reach them as failures.
            if (e != null) {
                e.printStackTrace();
                if (listeners == null || listeners.size() == 0) {
                    return;
                }

                // Check if the error is because it was already deleted
                Throwable cause = e.getCause();

                if (cause != null && cause instanceof TokKnoxApiException &&
                        StringUtils.equalsIgnoreCase("Message not found", ((TokKnoxApiException) cause).getErrorMessage())) {
                    // This is raised when the message has already been deleted on the server
                    for (SpiceAlertsSource.AlertsSourceListener l : listeners) l.onAlertNotFound(SpiceAlertsSource.this, this.id);
                    return;
                }
            }
            // Reached for a null exception and for any cause other than the not-found message.
            if (listeners != null) {
                for (SpiceAlertsSource.AlertsSourceListener l : listeners) l.onAlertFailedToLoad(SpiceAlertsSource.this, this.id, e);
            }
        }

        @Override
        public void onRequestSuccess(Alert result) {
            if (listeners == null || listeners.size() == 0) {
                return;
            }

            // A cache-only load that finds no usable entry delivers null here.
            if (result == null) {
                // Cache not found
                for (SpiceAlertsSource.AlertsSourceListener l : listeners) {
                    l.onAlertNotFoundInCache(SpiceAlertsSource.this, this.id);
                }
            }
            else {
                // Call listeners
                for (SpiceAlertsSource.AlertsSourceListener l : listeners) {
                    l.onAlertLoaded(SpiceAlertsSource.this, result);
                }
            }
        }
    }
}
