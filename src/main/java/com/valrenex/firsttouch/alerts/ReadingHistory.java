package com.valrenex.firsttouch.alerts;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsSource;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.utils.StringSet;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Which alerts of the known alert groups the current user has read. The unread ids come from the
 * alerts source, from its cache first and then from the server; alerts marked read on this device
 * count as read straight away. Listeners hear of every change while the history is started.
 */
public class ReadingHistory {

    public interface Listener {
        void onUpdate(@NonNull ReadingHistory readingHistory);
    }

    private final AlertsSource source;
    private final AlertsSource.Listener sourceListener;
    private final Set<String> alertGroupIds = new StringSet();
    private final Set<String> readLocally = new StringSet();
    private Set<String> unreadIds;
    private List<Listener> listeners;
    /**
     * The load that is waited for, and whether it asks the cache; null when none is running.
     */
    private AlertsSource.LoadUnreadMessageIdsRequestToken pendingLoad;
    private boolean pendingFromCache;
    private boolean cacheTried;

    public ReadingHistory(@NonNull AlertsSource source) {
        this.source = source;
        this.sourceListener = new AlertsSource.SimpleListener() {
            @Override
            public void onUnreadMessageIdsLoaded(@NonNull AlertsSource source,
                                                 @NonNull AlertsSource.LoadUnreadMessageIdsRequestToken request,
                                                 @NonNull Set<String> messageIds) {
                if (isPending(request)) {
                    final boolean fromCache = pendingFromCache;
                    pendingLoad = null;
                    unreadIds = new StringSet(messageIds);
                    notifyUpdate();
                    // The cached ids are shown first; the server's follow.
                    if (fromCache) {
                        loadFromServer();
                    }
                }
            }

            @Override
            public void onUnreadMessageIdsNotFoundInCache(@NonNull AlertsSource source,
                                                          @NonNull AlertsSource.LoadUnreadMessageIdsRequestToken request) {
                if (isPending(request)) {
                    pendingLoad = null;
                    loadFromServer();
                }
            }

            @Override
            public void onUnreadMessageIdsFailedToLoad(@NonNull AlertsSource source,
                                                       @NonNull AlertsSource.LoadUnreadMessageIdsRequestToken request,
                                                       Exception e) {
                if (isPending(request)) {
                    final boolean fromCache = pendingFromCache;
                    pendingLoad = null;
                    // A cache failure is handled as a miss; a server failure keeps what is known.
                    if (fromCache) {
                        loadFromServer();
                    }
                }
            }
        };
    }

    public void addListener(@NonNull Listener listener) {
        if (listeners == null) {
            listeners = new LinkedList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(@NonNull Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void start() {
        source.addListener(sourceListener);
    }

    /**
     * A load still running when stopped is forgotten; the next load() asks again.
     */
    public void stop() {
        source.removeListener(sourceListener);
        pendingLoad = null;
    }

    /**
     * Loads the unread ids of the known alert groups: from the cache the first time, then from the
     * server. Does nothing until a group is known.
     */
    public void load() {
        if (alertGroupIds.isEmpty()) {
            return;
        }
        if (cacheTried) {
            loadFromServer();
        } else {
            cacheTried = true;
            pendingFromCache = true;
            pendingLoad = source.loadUnreadMessages(alertGroupIds, true);
        }
    }

    private void loadFromServer() {
        pendingFromCache = false;
        pendingLoad = source.loadUnreadMessages(alertGroupIds, false);
    }

    private boolean isPending(AlertsSource.LoadUnreadMessageIdsRequestToken request) {
        return pendingLoad != null && pendingLoad.equals(request);
    }

    /**
     * An alert counts as read unless the last unread ids name it, or once it was marked read here.
     */
    public boolean isRead(String alertId) {
        return readLocally.contains(alertId) || unreadIds == null || !unreadIds.contains(alertId);
    }

    public void markReadLocally(@NonNull Set<String> alertIds) {
        if (readLocally.addAll(alertIds)) {
            notifyUpdate();
        }
    }

    public void addAlertGroup(@NonNull Group group) {
        alertGroupIds.add(group.getId());
    }

    public void addAlertGroups(@NonNull List<Group> groups) {
        for (Group group : groups) {
            alertGroupIds.add(group.getId());
        }
    }

    @NonNull
    public Set<String> getAlertGroupIds() {
        return alertGroupIds;
    }

    private void notifyUpdate() {
        if (listeners != null) {
            for (Listener l : new LinkedList<>(listeners)) {
                l.onUpdate(this);
            }
        }
    }
}
