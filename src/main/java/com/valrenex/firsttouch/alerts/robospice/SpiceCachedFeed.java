/*
 * Presents the alerts stored by a SpiceAlertsCache as a paged feed. load() asks the cache for 20
 * alerts starting from the creation time of the last one held, and the cache listener appends the
 * page to messages and notifies feed listeners. While messages is null, no load has answered yet.
 * The first load also asks for per-source latest cache times, which fill latestMessageTime.
 * setSourceIds resets this state so the next load starts over from now. Results only arrive
 * between start(), which registers the listener with the cache, and stop(), which removes it.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsCache;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.firsttouch.alerts.model.CachedFeed;
import com.valrenex.tokknox.utils.DateUtils;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SpiceCachedFeed implements CachedFeed {
    private SpiceAlertsCache cache;
    private AlertsCache.Listener cacheListener;
    private List<Alert> messages;
    /**
     * Starts true. It becomes false when a load fails or returns no alerts, and setSourceIds sets
     * it true again.
     */
    private boolean hasMore = true;
    private Set<String> sourceIds;
    /**
     * For each source id, the time the cache reported as latest, or UNIX_EPOCH when it reported
     * none. Filled only by a load that asked for latest cache times.
     */
    private Map<String, DateTime> latestMessageTime;
    private List<Listener> listeners;

    public SpiceCachedFeed(@NonNull SpiceAlertsCache cache) {
        this.cache = cache;
        this.cacheListener = new AlertsCache.Listener() {
            @Override
            public void onCacheFailedToLoad(@NonNull AlertsCache cache, @NonNull AlertsCache.RequestToken token, Exception e) {
                if (SpiceCachedFeed.this.messages == null) {
                    // We wanted to load messages but we got nothing, so we set the list to be empty.
                    // This is how we can tell in load() that the initial load was done.
                    SpiceCachedFeed.this.messages = new AlertsList();
                }

                // A failed request is treated as there being no more messages to load.
                SpiceCachedFeed.this.hasMore = false;

                // Listeners get onMessagesLoaded on failure too, and can tell the two cases apart
                // through hasMore().
                SpiceCachedFeed.this.notifyMessagesLoaded();
            }

            @Override
            public void onCacheLoaded(@NonNull AlertsCache cache, @NonNull AlertsCache.RequestToken token, @NonNull List<Alert> alerts, Map<String, DateTime> latestCacheTime) {
                if (SpiceCachedFeed.this.messages == null) {
                    SpiceCachedFeed.this.messages = new AlertsList();

                    // Ensure capacity for the loaded alerts.
                    ((AlertsList) SpiceCachedFeed.this.messages).ensureCapacity(alerts.size());
                }
                // Appends each page in the order results arrive.
                SpiceCachedFeed.this.messages.addAll(alerts);

                // An empty result means there are no more messages
                SpiceCachedFeed.this.hasMore = alerts.size() == 0 ? false : true;

                // latestCacheTime is only requested on the initial load
                if (latestCacheTime != null) {
                    if (SpiceCachedFeed.this.latestMessageTime == null) {
                        SpiceCachedFeed.this.latestMessageTime = new HashMap<>();
                    }

                    // Only ids in sourceIds are copied. Example: sources {a, b} with reported
                    // times {a: t1} give a→t1 and b→UNIX_EPOCH; ids outside sourceIds are ignored.
                    for (String id : SpiceCachedFeed.this.sourceIds) {
                        DateTime t = latestCacheTime.get(id);
                        if (t != null) {
                            SpiceCachedFeed.this.latestMessageTime.put(id, t);
                        } else {
                            SpiceCachedFeed.this.latestMessageTime.put(id, DateUtils.UNIX_EPOCH);
                        }
                    }
                }

                notifyMessagesLoaded();
            }

            @Override
            public void onCacheFailedToSave(@NonNull AlertsCache cache, Exception e) {
                // We don't care
            }

            @Override
            public void onCacheSaved(@NonNull AlertsCache cache, int count) {
                notifyMessagesSaved();
            }

            @Override
            public void onCacheDeleted(@NonNull AlertsCache cache, @NonNull String id) {
                // Removes the first alert with a matching id, if there is one. Listeners hear of
                // the deletion even when the id was not in the loaded list or nothing has loaded.
                Alert target = null;
                if (SpiceCachedFeed.this.messages != null) {
                    for (Alert a : SpiceCachedFeed.this.messages) {
                        if (StringUtils.equals(a.getId(), id)) {
                            target = a;
                            break;
                        }
                    }
                    if (target != null) {
                        SpiceCachedFeed.this.messages.remove(target);
                    }
                }

                notifyMessageDeleted(id);
            }

            @Override
            public void onCacheFailedToDelete(@NonNull AlertsCache cache, @NonNull String id, Exception e) {
                // Not handled here
            }
        };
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

    public void start() {
        this.cache.addListener(this.cacheListener);
    }

    public void stop() {
        this.cache.removeListener(this.cacheListener);
    }

    @Override
    public Set<String> getSourceIds() {
        // Empty set, not null, before setSourceIds is called.
        return this.sourceIds != null ? this.sourceIds : Collections.<String>emptySet();
    }

    @Override
    public void setSourceIds(@NonNull Set<String> ids) {
        if (ids.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one source ID");
        }

        this.sourceIds = new StringSet(ids);

        // The list is reset to null, so the next load() is treated as an initial load, requests
        // latest cache times again and uses DateTime.now() as the start.
        this.messages = null;
        if (this.latestMessageTime != null) {
            this.latestMessageTime.clear();
        }
        this.hasMore = true;
    }

    @Override
    public void load() {
        // Throws once a load has failed or come back empty, so callers check hasMore() first.
        if (!hasMore) {
            throw new UnsupportedOperationException("Nothing more to be loaded");
        }

        // The next page is keyed on the creation time of the last alert in the list. With no list
        // yet, or an empty one, it uses the current time.
        DateTime startTime = this.messages != null && !this.messages.isEmpty() ? this.messages.get(this.messages.size() - 1).getCreationTime() : DateTime.now();
        // Latest cache times are requested only while messages is null, i.e. until the first load
        // answers.
        this.cache.load(this.sourceIds, startTime, 20, this.messages == null);
    }

    @Override
    public List<Alert> getMessages() {
        // Returns the field itself; null until the first load answers.
        return this.messages;
    }

    @NonNull
    @Override
    public DateTime getLatestMessageTime(@NonNull String sourceId) {
        DateTime t = null;
        if (this.latestMessageTime != null) {
            t = this.latestMessageTime.get(sourceId);
        }
        // Unknown sources and a feed that has not loaded both give UNIX_EPOCH.
        return t != null ? t : DateUtils.UNIX_EPOCH;
    }

    @Override
    public void saveMessages(@NonNull List<Alert> messages) {
        // The outcome comes back through cacheListener as onCacheSaved, which becomes
        // onMessagesSaved; save failures are not passed on.
        this.cache.save(messages);
    }

    @Override
    public void deleteMessage(@NonNull String id) {
        // Removal from messages happens only when the cache reports the delete done.
        this.cache.delete(id);
    }

    @Override
    public boolean hasMore() {
        return this.hasMore;
    }

    private void notifyMessagesLoaded() {
        if (this.listeners != null) {
            for (Listener l : this.listeners) {
                l.onMessagesLoaded(this);
            }
        }
    }

    private void notifyMessagesSaved() {
        if (this.listeners != null) {
            for (Listener l : this.listeners) {
                l.onMessagesSaved(this);
            }
        }
    }

    private void notifyMessageDeleted(@NonNull String id) {
        if (this.listeners != null) {
            for (Listener l : this.listeners) {
                l.onMessageDeleted(this, id);
            }
        }
    }
}
