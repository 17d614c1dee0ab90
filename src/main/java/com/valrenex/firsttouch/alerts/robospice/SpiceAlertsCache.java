/*
 * Runs alert cache loads, saves and deletes as RoboSpice requests on a SpiceManager bound to
 * AlertsCacheService, and passes each outcome to the registered AlertsCache.Listener objects. Each
 * operation executes a request under a cache key (a token, the set of alert ids, or one alert id)
 * and attaches an inner listener that forwards success or failure. Delete ids still waiting for an
 * answer live in deleteRequests. onSaveInstanceState writes them to a Bundle and onCreate reads
 * them back, so that start() can reattach listeners to deletes that outlived a restart. start()
 * starts the manager with the application context and stop() asks it to stop.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsCache;
import com.valrenex.firsttouch.alerts.robospice.request.DeleteCachedAlertsRequest;
import com.valrenex.firsttouch.alerts.robospice.request.LoadCachedAlertsRequest;
import com.valrenex.firsttouch.alerts.robospice.request.SaveAlertsToCacheRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class SpiceAlertsCache implements AlertsCache {
    /**
     * Pending delete keys are stored under two keys because a Bundle keeps string lists and
     * parcelable lists separately.
     */
    private static final String STATE_KEY_DELETE_REQUEST_STRINGS = "StateKey.AlertsCache.delReqStr";
    private static final String STATE_KEY_DELETE_REQUEST_PARCELS = "StateKey.AlertsCache.delReqParcels";

    /**
     * Every request below goes through this one manager.
     */
    private SpiceManager cacheMgr = new SpiceManager(AlertsCacheService.class);
    private Context context;
    private SaveCacheRequestListener saveReqListener;
    /**
     * Cache keys of delete requests not yet answered: String ids added by delete(), plus any
     * Parcelables restored by onCreate. Created lazily, so both null and empty mean none pending.
     */
    private List<Object> deleteRequests;
    /**
     * Created on first addListener; notified in insertion order.
     */
    private List<Listener> listeners;

    public SpiceAlertsCache(@NonNull Context context) {
        // Keeps the application context rather than the given one, so the manager does not hold on
        // to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Rebuilds deleteRequests from a Bundle written by onSaveInstanceState. Strings are added
     * first and parcelables appended after them. The list stays null when the bundle is null or
     * neither key is present.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_KEY_DELETE_REQUEST_STRINGS)) {
                deleteRequests = new LinkedList<>();
                deleteRequests.addAll(savedInstanceState.getStringArrayList(STATE_KEY_DELETE_REQUEST_STRINGS));
            }

            if (savedInstanceState.containsKey(STATE_KEY_DELETE_REQUEST_PARCELS)) {
                if (deleteRequests == null) {
                    deleteRequests = new LinkedList<>();
                }
                deleteRequests.addAll(savedInstanceState.<Parcelable>getParcelableArrayList(STATE_KEY_DELETE_REQUEST_PARCELS));
            }
        }
    }

    /**
     * Sorts pending keys by runtime type into a string list and a parcelable list, and writes only
     * the lists that got entries. Objects of any other type are not saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (deleteRequests != null && !deleteRequests.isEmpty()) {
            ArrayList<String> strings = null;
            ArrayList<Parcelable> parcels = null;

            for (Object o : deleteRequests) {
                if (o instanceof String) {
                    if (strings == null) {
                        strings = new ArrayList<>();
                    }
                    strings.add((String) o);
                } else if (o instanceof Parcelable) {
                    if (parcels == null) {
                        parcels = new ArrayList<>();
                    }
                    parcels.add((Parcelable) o);
                }
            }

            if (strings != null) {
                outState.putStringArrayList(STATE_KEY_DELETE_REQUEST_STRINGS, strings);
            }
            if (parcels != null) {
                outState.putParcelableArrayList(STATE_KEY_DELETE_REQUEST_PARCELS, parcels);
            }
        }
    }

    public void start() {
        this.cacheMgr.start(this.context);

        // After the manager starts, reattaches a DeleteCacheRequestListener to each restored
        // string key. If that request is no longer pending, onRequestNotFound reads the stored
        // result instead.
        if (deleteRequests != null && !deleteRequests.isEmpty()) {
            for (Object o : deleteRequests) {
                if (o instanceof String) {
                    cacheMgr.addListenerIfPending(Integer.class, o, new DeleteCacheRequestListener((String) o));
                } else if (o instanceof Parcelable) {
                    throw new UnsupportedOperationException("Not yet implemented");
                }
            }
        }
    }

    public void stop() {
        this.cacheMgr.shouldStop();
    }

    @Override
    public void addListener(@NonNull Listener l) {
        if (this.listeners == null) {
            this.listeners = new LinkedList<>();
        }

        if (!this.listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull Listener l) {
        if (this.listeners != null) {
            this.listeners.remove(l);
        }
    }

    @Override
    public RequestToken load(@NonNull Set<String> groupIds, @NonNull DateTime after, int count, boolean getLatestCacheTime) {
        // The token is both the request's cache key and the return value, so callers can match the
        // later onCacheLoaded or onCacheFailedToLoad callback to this call.
        MyLoadCacheRequestToken token = new MyLoadCacheRequestToken(groupIds, after, count);
        // The org id is read from the current Session when load is called, not when the result
        // arrives.
        this.cacheMgr.execute(
                new LoadCachedAlertsRequest(this.context, Session.getCurrent().getOrgId(), groupIds, after, count, getLatestCacheTime),
                token,
                -1L,
                new LoadCacheRequestListener(token)
        );
        return token;
    }

    @Override
    public void save(@NonNull List<Alert> messages) {
        // One SaveCacheRequestListener is created on first use and shared by every save, since it
        // holds no per-request state.
        if (this.saveReqListener == null) {
            this.saveReqListener = new SaveCacheRequestListener();
        }

        // The cache key is the set of ids of the alerts being saved; an empty list gives an empty
        // set.
        Set<String> messageIds = new StringSet();
        for (Alert a : messages) {
            messageIds.add(a.getId());
        }

        this.cacheMgr.execute(
                new SaveAlertsToCacheRequest(this.context, messages),
                messageIds,
                -1L,
                this.saveReqListener
        );
    }

    @Override
    public void delete(@NonNull String id) {
        if (this.deleteRequests == null) {
            this.deleteRequests = new ArrayList<>();
        }

        // The id is recorded as pending before execution so onSaveInstanceState can keep it. The
        // same id is the request's cache key, which start() relies on to find it again.
        this.deleteRequests.add(id);
        this.cacheMgr.execute(
                new DeleteCachedAlertsRequest(this.context, id),
                id,
                -1L,
                new DeleteCacheRequestListener(id)
        );
    }

    /**
     * Passes on the token it was created with, so each listener can tell which load finished.
     */
    private class LoadCacheRequestListener implements RequestListener<AlertCacheInfo> {
        private MyLoadCacheRequestToken token;

        public LoadCacheRequestListener(MyLoadCacheRequestToken token) {
            this.token = token;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (SpiceAlertsCache.this.listeners != null && SpiceAlertsCache.this.listeners.size() > 0) {
                for (Listener l : SpiceAlertsCache.this.listeners) {
                    l.onCacheFailedToLoad(SpiceAlertsCache.this, this.token, spiceException);
                }
            }
        }

        @Override
        public void onRequestSuccess(AlertCacheInfo info) {
            if (SpiceAlertsCache.this.listeners != null && SpiceAlertsCache.this.listeners.size() > 0) {
                for (Listener l : SpiceAlertsCache.this.listeners) {
                    l.onCacheLoaded(SpiceAlertsCache.this, this.token, info.alerts, info.latestCacheTime);
                }
            }
        }
    }

    /**
     * The Integer result of a save is handed to listeners as the saved count.
     */
    private class SaveCacheRequestListener implements RequestListener<Integer> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (SpiceAlertsCache.this.listeners != null && !SpiceAlertsCache.this.listeners.isEmpty()) {
                for (Listener l : SpiceAlertsCache.this.listeners) {
                    l.onCacheFailedToSave(SpiceAlertsCache.this, spiceException);
                }
            }
        }

        @Override
        public void onRequestSuccess(Integer count) {
            if (SpiceAlertsCache.this.listeners != null && !SpiceAlertsCache.this.listeners.isEmpty()) {
                for (Listener l : SpiceAlertsCache.this.listeners) {
                    l.onCacheSaved(SpiceAlertsCache.this, count);
                }
            }
        }
    }

    /**
     * A PendingRequestListener, so start() can attach it to a delete that is already running. Both
     * outcomes drop the id from deleteRequests before notifying, so a later saved state no longer
     * includes it.
     */
    private class DeleteCacheRequestListener implements PendingRequestListener<Integer> {
        private String id;

        public DeleteCacheRequestListener(@NonNull String id) {
            this.id = id;
        }

        @Override
        public void onRequestSuccess(Integer integer) {
            SpiceAlertsCache.this.deleteRequests.remove(this.id);
            if (SpiceAlertsCache.this.listeners != null && !SpiceAlertsCache.this.listeners.isEmpty()) {
                for (Listener l : SpiceAlertsCache.this.listeners) {
                    l.onCacheDeleted(SpiceAlertsCache.this, this.id);
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            SpiceAlertsCache.this.deleteRequests.remove(this.id);
            if (SpiceAlertsCache.this.listeners != null && !SpiceAlertsCache.this.listeners.isEmpty()) {
                for (Listener l : SpiceAlertsCache.this.listeners) {
                    l.onCacheFailedToDelete(SpiceAlertsCache.this, this.id, spiceException);
                }
            }
        }

        @Override
        public void onRequestNotFound() {
            // When no request with this id is pending, reads the result stored under the id with
            // duration 0 and reuses this listener, so success or failure still reaches listeners.
            SpiceAlertsCache.this.cacheMgr.getFromCache(Integer.class, this.id, 0L, this);
        }
    }
}
