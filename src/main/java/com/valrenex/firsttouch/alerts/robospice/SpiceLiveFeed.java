/*
 * Fetches alerts newer than a per-source timestamp from an AlertsSource and sends deletions to an
 * AlertsApi, relaying both kinds of result to LiveFeed listeners. setSources seeds
 * latestMessageTime. load() then issues one loadLatest request per source and keeps the returned
 * tokens in requests. requests stays non-null while a round is in flight, so further load() calls
 * do nothing. Each answered token is removed, and loaded alerts advance the timestamp for their
 * groups. When the last token is answered, listeners get onLoadCompleted and requests is cleared.
 * start() registers both listeners, and stop() removes them and cancels outstanding requests.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.firsttouch.alerts.model.AlertsSource;
import com.valrenex.firsttouch.alerts.model.LiveFeed;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SpiceLiveFeed implements LiveFeed {
    private AlertsSource alertsSource;
    private AlertsSource.Listener alertsSourceListener;
    private AlertsApi alertsApi;
    private AlertsApi.Listener alertsApiListener;
    /**
     * Maps each source id to the time given by setSources, or to the newest time seen for it
     * since; its keys are the feed's source ids.
     */
    private Map<String, DateTime> latestMessageTime;
    private List<Listener> listeners;
    /**
     * Tokens of the round in flight; null when no round is running.
     */
    private Set<AlertsSource.RequestToken> requests;

    public SpiceLiveFeed(@NonNull AlertsSource alertsSource, @NonNull AlertsApi alertsApi) {
        this.alertsSource = alertsSource;
        this.alertsSourceListener = new AlertsSource.SimpleListener() {
            @Override
            public void onMessagesFailedToLoad(@NonNull AlertsSource source, @NonNull AlertsSource.RequestToken token, Exception e) {
                // Only a token from the current round counts. A failure ends the round when it was
                // the last outstanding token, and listeners get onLoadCompleted with no messages
                // from that source.
                if (SpiceLiveFeed.this.requests.remove(token) && SpiceLiveFeed.this.requests.isEmpty()) {
                    if (SpiceLiveFeed.this.listeners != null && SpiceLiveFeed.this.listeners.size() > 0) {
                        for (Listener l : SpiceLiveFeed.this.listeners) {
                            l.onLoadCompleted(SpiceLiveFeed.this);
                        }
                    }
                    SpiceLiveFeed.this.requests = null;
                }
            }

            @Override
            public void onMessagesLoaded(@NonNull AlertsSource source, @NonNull AlertsSource.RequestToken token, @NonNull List<Alert> messages) {
                if (SpiceLiveFeed.this.requests.remove(token)) {
                    Set<String> updatedGroupIds = new HashSet<>();
                    String gid;
                    // Only the first alert seen for each group sets its time, so the order of the
                    // list decides which time is kept. Example: g1 alerts at 10:05 then 10:01 set
                    // g1 to 10:05. A group not yet in the map is added as a new source.
                    for (Alert a : messages) {
                        gid = a.getAlertGroupId();
                        if (!updatedGroupIds.contains(gid)) {
                            updatedGroupIds.add(gid);
                            SpiceLiveFeed.this.latestMessageTime.put(gid, a.getCreationTime());
                        }
                    }

                    if (SpiceLiveFeed.this.listeners != null && SpiceLiveFeed.this.listeners.size() > 0) {
                        for (Listener l : SpiceLiveFeed.this.listeners) {
                            l.onMessagesLoaded(SpiceLiveFeed.this, messages);
                        }
                    }

                    // Completion is signalled after this token's messages have been forwarded.
                    if (SpiceLiveFeed.this.requests.isEmpty()) {
                        if (SpiceLiveFeed.this.listeners != null && SpiceLiveFeed.this.listeners.size() > 0) {
                            for (Listener l : SpiceLiveFeed.this.listeners) {
                                l.onLoadCompleted(SpiceLiveFeed.this);
                            }
                        }
                        SpiceLiveFeed.this.requests = null;
                    }
                }
            }
        };

        this.alertsApi = alertsApi;
        this.alertsApiListener = new AlertsApi.SimpleListener() {
            @Override
            public void onAlertsDeletionResult(@NonNull AlertsApi api, @NonNull AlertsApi.DeleteRequestToken token, @NonNull Set<String> succeeded) {
                // Results for a deletion made under a different org than the current session's are
                // ignored.
                if (StringUtils.equals(Session.getCurrent().getOrgId(), token.getOrgId())) {
                    if (SpiceLiveFeed.this.listeners != null && !SpiceLiveFeed.this.listeners.isEmpty()) {
                        // Failed ids are those requested but not reported as succeeded. Example:
                        // requested {a, b, c} and succeeded {a} give failed {b, c}.
                        Set<String> failed = new StringSet(token.getMessageIds());
                        failed.removeAll(succeeded);

                        for (Listener l : SpiceLiveFeed.this.listeners) {
                            l.onMessageDeletionResult(SpiceLiveFeed.this, succeeded, failed);
                        }
                    }
                }
            }

            @Override
            public void onAlertsDeletionError(@NonNull AlertsApi api, @NonNull AlertsApi.DeleteRequestToken token, Exception e) {
                if (StringUtils.equals(Session.getCurrent().getOrgId(), token.getOrgId())) {
                    if (SpiceLiveFeed.this.listeners != null && !SpiceLiveFeed.this.listeners.isEmpty()) {
                        for (Listener l : SpiceLiveFeed.this.listeners) {
                            l.onMessageDeletionError(SpiceLiveFeed.this, token.getMessageIds(), e);
                        }
                    }
                }
            }
        };
    }

    public void start() {
        this.alertsSource.addListener(this.alertsSourceListener);
        this.alertsApi.addListener(this.alertsApiListener);
    }

    public void stop() {
        this.alertsApi.removeListener(this.alertsApiListener);
        this.alertsSource.removeListener(this.alertsSourceListener);

        // Outstanding tokens are cancelled and requests cleared, so the next load() starts a new
        // round.
        if (this.requests != null && !this.requests.isEmpty()) {
            for (AlertsSource.RequestToken token : this.requests) {
                this.alertsSource.cancelLoadLatest(token);
            }
        }
        this.requests = null;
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
    public Set<String> getSourceIds() {
        // Built from the keys of latestMessageTime, which can include group ids added by loaded
        // alerts.
        return this.latestMessageTime == null ? Collections.<String>emptySet() : new StringSet(this.latestMessageTime.keySet());
    }

    @Override
    public void setSources(@NonNull Map<String, DateTime> sources) {
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("Must have at least one source");
        }

        // Replaces every entry, so sources missing from the new map are dropped.
        if (this.latestMessageTime == null) {
            this.latestMessageTime = new HashMap<>(sources);
        } else {
            this.latestMessageTime.clear();
            this.latestMessageTime.putAll(sources);
        }
    }

    @Override
    public void load() {
        if (this.latestMessageTime == null || this.latestMessageTime.isEmpty()) {
            throw new UnsupportedOperationException("setSources() has to be called first");
        }

        // A round starts only when none is running. onLoadStarted goes out before any request is
        // issued.
        if (this.requests == null) {
            if (this.listeners != null && this.listeners.size() > 0) {
                for (Listener l : this.listeners) {
                    l.onLoadStarted(this);
                }
            }

            this.requests = new HashSet<>();
            for (String id : this.latestMessageTime.keySet()) {
                // Each source is loaded from its own latest known time.
                this.requests.add(this.alertsSource.loadLatest(id, this.latestMessageTime.get(id)));
            }
        }
    }

    @Override
    public void deleteMessages(@NonNull Set<String> ids) {
        // The results reach listeners through alertsApiListener, and only while the feed is
        // started.
        this.alertsApi.deleteAlerts(ids);
    }
}
