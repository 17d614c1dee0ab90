/*
 * Adapts RoboSpice to the app's three alert interfaces. One SpiceManager bound to AlertsApiService
 * runs every request, keyed either by a cache key string or by the token object returned to the
 * caller, and private listener classes pass each result to the listeners registered for the
 * matching interface. Send, delete and read-status calls record their tokens in requestKeys, which
 * onSaveInstanceState stores and onCreate restores, so that start can reattach listeners to
 * requests still running or read their cached outcome. The expected order is onCreate, then start
 * before issuing requests, then stop when results are no longer wanted.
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
import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.firsttouch.alerts.model.AlertsSource;
import com.valrenex.firsttouch.alerts.robospice.request.GetAlertGroupsRequest;
import com.valrenex.firsttouch.alerts.robospice.request.GetLatestAlertsRequest;
import com.valrenex.firsttouch.alerts.robospice.request.NewAlertRequest;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetUnreadMessageIdsRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SpiceAlertsApi
        implements AlertsSource, AlertGroups, AlertsApi {

    /**
     * Joined with the org id so each organisation's groups get their own cache entry, e.g. org
     * "42" is cached under "getAlertGroups-42".
     */
    private static final String CACHE_KEY_GET_ALERT_GROUPS_PREFIX = "getAlertGroups-";
    /**
     * Bundle key under which in-flight request tokens are carried across recreation.
     */
    private final static String STATE_KEY_REQUEST_KEYS = "StateKey.reqKeys";

    /**
     * Shared by every call below; execute and getFromCache results only reach the listeners while
     * it is started by start.
     */
    private SpiceManager apiMgr = new SpiceManager(AlertsApiService.class);
    /**
     * The three listener lists are created lazily on first addListener, so every notification loop
     * checks them for null first.
     */
    private List<AlertsApi.Listener> alertsApiListeners;
    private List<AlertGroups.Listener> alertGroupsListeners;
    private List<AlertsSource.Listener> alertsSourceListeners;
    private Context context;
    /**
     * Tokens of send, delete and read-status requests not yet finished; each token is also the
     * RoboSpice request key, and it is removed when its listener reports success or failure or
     * when the caller cancels. An ArrayList of Parcelable is used because that is what
     * Bundle.putParcelableArrayList accepts.
     */
    private ArrayList<Parcelable> requestKeys;

    public SpiceAlertsApi(@NonNull Context context) {
        // Keeps the application context so this object does not hold on to the activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Left null when nothing was saved, since onSaveInstanceState writes the key only for
            // a non-empty list.
            requestKeys = savedInstanceState.getParcelableArrayList(STATE_KEY_REQUEST_KEYS);
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        if(requestKeys != null && requestKeys.isEmpty() == false) {
            outState.putParcelableArrayList(STATE_KEY_REQUEST_KEYS, requestKeys);
        }
    }

    public void start() {
        // The manager has to be started before pending requests can be looked up below.
        apiMgr.start(context);
        if(requestKeys != null && requestKeys.isEmpty() == false) {
            // The token's concrete type decides the result class and listener; the class passed
            // must be the same one the request was executed with, so send uses Alert and delete
            // and read status use StringSet.
            for(Parcelable p: requestKeys) {
                if(p instanceof AlertsApi.SendRequestToken) {
                    // If no request with this key is still running, RoboSpice calls the listener's
                    // onRequestNotFound, which falls back to the cached result.
                    apiMgr.addListenerIfPending(
                            Alert.class,
                            p,
                            new NewAlertRequestListener((AlertsApi.SendRequestToken) p)
                    );
                } else if(p instanceof AlertsApi.DeleteRequestToken) {
                    apiMgr.addListenerIfPending(
                            StringSet.class,
                            p,
                            new DeleteAlertRequestListener((AlertsApi.DeleteRequestToken) p)
                    );
                } else if(p instanceof AlertsApi.UpdateReadStatusRequestToken) {
                    apiMgr.addListenerIfPending(
                            StringSet.class,
                            p,
                            new UpdateReadStatusRequestListener((AlertsApi.UpdateReadStatusRequestToken) p)
                    );
                } else if(p instanceof AlertsApi.RequestToken) {
                    throw new UnsupportedOperationException("Not yet implemented");
                }
            }
        }
    }

    public void stop() {
        // After this the listeners here stop receiving results until start is called again.
        apiMgr.shouldStop();
    }

    /**
     * Registering the same listener twice has no effect, so each listener is notified once per
     * event; the other two addListener overloads follow the same rule.
     */
    @Override
    public void addListener(@NonNull AlertsSource.Listener l) {
        if(alertsSourceListeners == null) {
            alertsSourceListeners = new LinkedList<>();
        }
        if(alertsSourceListeners.contains(l) == false) {
            alertsSourceListeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull AlertsSource.Listener l) {
        // Removing a listener that was never added, or before any list exists, does nothing.
        if(alertsSourceListeners != null) {
            alertsSourceListeners.remove(l);
        }
    }

    @Override
    public void addListener(@NonNull AlertGroups.Listener l) {
        if(alertGroupsListeners == null) {
            alertGroupsListeners = new LinkedList<>();
        }
        if(alertGroupsListeners.contains(l) == false) {
            alertGroupsListeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull AlertGroups.Listener l) {
        if(alertGroupsListeners != null) {
            alertGroupsListeners.remove(l);
        }
    }

    @Override
    public void addListener(@NonNull AlertsApi.Listener l) {
        if(alertsApiListeners == null) {
            alertsApiListeners = new LinkedList<>();
        }
        if(alertsApiListeners.contains(l) == false) {
            alertsApiListeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull AlertsApi.Listener l) {
        if(alertsApiListeners != null) {
            alertsApiListeners.remove(l);
        }
    }

    @Override
    public void loadGroups(boolean fromCache) {
        // Needs a current session here.
        String orgId = Session.getCurrent().getOrgId();
        String cacheKey = CACHE_KEY_GET_ALERT_GROUPS_PREFIX + orgId;
        RequestListener<AlertGroupsInfo> reqListener = new GetAlertGroupsRequestListener(orgId);
        // A cache expiry of 0 makes RoboSpice return cached data whatever its age; on a miss it
        // delivers null, which the listener reports as onGroupsNotFoundInCache.
        if(fromCache) {
            apiMgr.getFromCache(
                    AlertGroupsInfo.class,
                    cacheKey,
                    0L,
                    reqListener
            );
        } else {
            // An expiry of -1 treats any cached data as expired, so the request always runs, and
            // its result is stored under cacheKey for a later fromCache call.
            apiMgr.execute(
                    new GetAlertGroupsRequest(orgId),
                    cacheKey,
                    -1L,
                    reqListener
            );
        }
    }

    @Override
    public AlertsSource.RequestToken loadLatest(@NonNull String groupId, @NonNull DateTime until) {
        // The token is both the request key and the cache key, and is returned so the caller can
        // cancel or match it against callbacks.
        MyLoadLatestRequestToken token = new MyLoadLatestRequestToken(groupId, until);
        apiMgr.execute(
                new GetLatestAlertsRequest(groupId, until),
                token,
                -1L,
                new GetLatestAlertsRequestListener(token)
        );
        return token;
    }

    @Override
    public void cancelLoadLatest(@NonNull AlertsSource.RequestToken token) {
        // Cancelling matches on result class plus key, so AlertsList must be the class the
        // listener for this request is typed with.
        apiMgr.cancel(AlertsList.class, token);
    }

    @Override
    public AlertsSource.LoadUnreadMessageIdsRequestToken loadUnreadMessages(
            @NonNull Set<String> alertGroupIds,
            boolean fromCache) {
        Session current = Session.getCurrent();
        // A missing session, or a user id that is null, empty or whitespace, throws before
        // anything is queued.
        if(current == null || StringUtils.isBlank(current.getUserId())) {
            throw new UnsupportedOperationException(
                    "Current session must exist before calling this API"
            );
        } else {
            // Because the token includes the user id and group ids, each user and set of groups
            // gets a separate cache entry.
            MyGetUnreadMessageIdsRequestToken token = new MyGetUnreadMessageIdsRequestToken(
                    current.getUserId(),
                    alertGroupIds
            );
            GetUnreadMessageIdsRequestListener listener =
                    new GetUnreadMessageIdsRequestListener(token);

            if(fromCache) {
                apiMgr.getFromCache(
                        StringSet.class,
                        token,
                        0L,
                        listener
                );
            } else {
                // The request takes its group ids from the token, so the request and its cache key
                // are built from the same values.
                apiMgr.execute(
                        new GetUnreadMessageIdsRequest(token.getAlertGroupIds()),
                        token,
                        -1L,
                        listener
                );
            }
            return token;
        }
    }

    @Override
    public void cancelLoadUnreadMessageIds(
            @NonNull AlertsSource.LoadUnreadMessageIdsRequestToken token
    ) {
        apiMgr.cancel(StringSet.class, token);
    }

    @Override
    public AlertsApi.SendRequestToken sendAlert(
            @NonNull String alertGroupId,
            String subject,
            String message,
            String stickyUrl,
            List<Attachment> attachments) {
        // The token records the current org id together with every argument.
        MySendAlertRequestToken token = new MySendAlertRequestToken(
                Session.getCurrent().getOrgId(),
                alertGroupId,
                subject,
                message,
                stickyUrl,
                attachments
        );
        if(requestKeys == null) {
            requestKeys = new ArrayList<>();
        }
        // Stored before execute so that state saved while the request runs still contains the
        // token and start can reattach.
        requestKeys.add(token);

        NewAlertRequest.Builder builder = new NewAlertRequest.Builder()
                .alertGroupId(alertGroupId)
                .subject(subject)
                .message(message)
                .stickyUrl(stickyUrl)
                .attachments(attachments);
        apiMgr.execute(
                builder.build(),
                token,
                -1L,
                new NewAlertRequestListener(token)
        );
        return token;
    }

    @Override
    public void cancelSendAlert(@NonNull AlertsApi.SendRequestToken token) {
        // Dropping the token stops a later start from reattaching to a cancelled request.
        if(requestKeys != null) {
            requestKeys.remove(token);
        }
        // Alert.class matches the type used when the request was executed in sendAlert.
        apiMgr.cancel(Alert.class, token);
    }

    @Override
    public AlertsApi.RequestToken clearStickyAlert(@NonNull String messageId) {
        // TODO: clearStickyAlert
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void cancelClearStickyAlert(@NonNull AlertsApi.RequestToken token) {
        // TODO: clearStickyAlert
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public AlertsApi.DeleteRequestToken deleteAlerts(@NonNull Set<String> ids) {
        MyDeleteAlertRequestToken token = new MyDeleteAlertRequestToken(
                Session.getCurrent().getOrgId(),
                ids
        );
        if(requestKeys == null) {
            requestKeys = new ArrayList<>();
        }
        requestKeys.add(token);

        // The result is a StringSet of ids, read by DeleteAlertRequestListener.
        apiMgr.execute(
                new DeleteMessagesRequest(ids),
                token,
                -1L,
                new DeleteAlertRequestListener(token)
        );
        return token;
    }

    @Override
    public void cancelDeleteAlerts(@NonNull AlertsApi.DeleteRequestToken token) {
        if(requestKeys != null) {
            requestKeys.remove(token);
        }
        // Delete and read-status requests share StringSet.class, so only the token tells the
        // manager which one to cancel.
        apiMgr.cancel(StringSet.class, token);
    }

    @Override
    @NonNull
    public AlertsApi.UpdateReadStatusRequestToken updateMessageReadStatus(@NonNull Set<String> messageIds, boolean read) {
        // The read flag is part of the token, so marking the same ids read and unread gives two
        // different request keys.
        MyUpdateReadStatusRequestToken token = new MyUpdateReadStatusRequestToken(
                Session.getCurrent().getOrgId(),
                messageIds,
                read
        );
        if(requestKeys == null) {
            requestKeys = new ArrayList<>();
        }
        requestKeys.add(token);

        apiMgr.execute(
                new UpdateReadStatusRequest(messageIds, read),
                token,
                -1L,
                new UpdateReadStatusRequestListener(token)
        );
        return token;
    }

    @Override
    public void cancelUpdateMessageReadStatus(@NonNull AlertsApi.UpdateReadStatusRequestToken token) {
        if(requestKeys != null) {
            requestKeys.remove(token);
        }
        apiMgr.cancel(StringSet.class, token);
    }

    /**
     * Treats the returned StringSet as the ids whose read status was actually changed.
     */
    private class UpdateReadStatusRequestListener
            implements PendingRequestListener<StringSet> {

        private AlertsApi.UpdateReadStatusRequestToken token;

        public UpdateReadStatusRequestListener(@NonNull AlertsApi.UpdateReadStatusRequestToken token) {
            this.token = token;
        }

        @Override
        public void onRequestNotFound() {
            // Reached after start when the request already finished while detached; reading the
            // cache with expiry 0 recovers its result, and a miss arrives as null in
            // onRequestSuccess.
            apiMgr.getFromCache(StringSet.class, token, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            requestKeys.remove(token);
            if(alertsApiListeners != null && alertsApiListeners.isEmpty() == false) {
                for(AlertsApi.Listener l: alertsApiListeners) {
                    l.onAlertsReadStatusFailedToUpdate(
                            SpiceAlertsApi.this,
                            token,
                            token.getMessageIds()
                    );
                }
            }
        }

        @Override
        public void onRequestSuccess(StringSet result) {
            // A null or empty result counts as failure of the whole batch; onRequestFailure then
            // reports every id in the token.
            if(result == null || result.isEmpty()) {
                onRequestFailure(null);
            } else {
                requestKeys.remove(token);
                if (alertsApiListeners != null && alertsApiListeners.isEmpty() == false) {
                    for (AlertsApi.Listener l : alertsApiListeners) {
                        l.onAlertsReadStatusUpdated(SpiceAlertsApi.this, token, result);
                    }
                    // Copied so the token's own set is left unchanged; e.g. requesting {a, b, c}
                    // and getting back {a, c} reports {a, c} as updated and then {b} as failed.
                    Set<String> failed = new StringSet(token.getMessageIds());
                    failed.removeAll(result);
                    if (failed.isEmpty() == false) {
                        for (AlertsApi.Listener l : alertsApiListeners) {
                            l.onAlertsReadStatusFailedToUpdate(
                                    SpiceAlertsApi.this,
                                    token,
                                    failed
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the read-status listener, an empty result set here counts as success; only null is
     * treated as failure.
     */
    private class DeleteAlertRequestListener
            implements PendingRequestListener<StringSet> {

        private AlertsApi.DeleteRequestToken token;

        public DeleteAlertRequestListener(@NonNull AlertsApi.DeleteRequestToken token) {
            this.token = token;
        }

        @Override
        public void onRequestSuccess(StringSet strings) {
            if(strings == null) {
                // A null result, such as a cache miss after onRequestNotFound, reaches
                // onAlertsDeletionError with a null exception, so listeners must accept a null
                // exception.
                onRequestFailure(null);
            } else {
                requestKeys.remove(token);
                if (alertsApiListeners != null && alertsApiListeners.isEmpty() == false) {
                    for (AlertsApi.Listener l : alertsApiListeners) {
                        l.onAlertsDeletionResult(SpiceAlertsApi.this, token, strings);
                    }
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            requestKeys.remove(token);
            if(alertsApiListeners != null && alertsApiListeners.isEmpty() == false) {
                for(AlertsApi.Listener l : alertsApiListeners) {
                    l.onAlertsDeletionError(SpiceAlertsApi.this, token, spiceException);
                }
            }
        }

        @Override
        public void onRequestNotFound() {
            // Picks up the outcome of a delete that completed while no listener was attached.
            apiMgr.getFromCache(
                    StringSet.class,
                    token,
                    0L,
                    this
            );
        }
    }

    /**
     * Follows the same pending-request pattern as the other two mutating listeners, with a single
     * Alert as the result.
     */
    private class NewAlertRequestListener
            implements PendingRequestListener<Alert> {

        private AlertsApi.SendRequestToken token;

        public NewAlertRequestListener(@NonNull AlertsApi.SendRequestToken token) {
            this.token = token;
        }

        @Override
        public void onRequestNotFound() {
            // Reads the stored Alert under the token when the send already finished before start
            // reattached.
            apiMgr.getFromCache(Alert.class, token, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            requestKeys.remove(token);
            if(alertsApiListeners != null && alertsApiListeners.isEmpty() == false) {
                for(AlertsApi.Listener l : alertsApiListeners) {
                    l.onAlertFailedToSend(SpiceAlertsApi.this, token, spiceException);
                }
            }
        }

        @Override
        public void onRequestSuccess(Alert alert) {
            if(alert == null) {
                // A missing Alert is reported to listeners as a send failure with a null
                // exception.
                onRequestFailure(null);
            } else {
                requestKeys.remove(token);
                if (alertsApiListeners != null && alertsApiListeners.isEmpty() == false) {
                    for (AlertsApi.Listener l : alertsApiListeners) {
                        l.onAlertSent(SpiceAlertsApi.this, token, alert);
                    }
                }
            }
        }
    }

    /**
     * Plain RequestListener: these tokens are never added to requestKeys, so nothing is removed
     * and nothing is reattached after recreation.
     */
    private class GetUnreadMessageIdsRequestListener implements RequestListener<StringSet> {

        private AlertsSource.LoadUnreadMessageIdsRequestToken token;

        public GetUnreadMessageIdsRequestListener(
                @NonNull AlertsSource.LoadUnreadMessageIdsRequestToken token
        ) {
            this.token = token;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if(alertsSourceListeners != null) {
                for(AlertsSource.Listener l : alertsSourceListeners) {
                    l.onUnreadMessageIdsFailedToLoad(SpiceAlertsApi.this, token, e);
                }
            }
        }

        @Override
        public void onRequestSuccess(StringSet ids) {
            if(alertsSourceListeners != null) {
                // Null is what getFromCache delivers on a miss, so it is reported as not found in
                // cache rather than as a failure.
                if (ids != null) {
                    for (AlertsSource.Listener l : alertsSourceListeners) {
                        l.onUnreadMessageIdsLoaded(SpiceAlertsApi.this, token, ids);
                    }
                } else {
                    for (AlertsSource.Listener l : alertsSourceListeners) {
                        l.onUnreadMessageIdsNotFoundInCache(SpiceAlertsApi.this, token);
                    }
                }
            }
        }
    }

    /**
     * Passes the loaded list on unchanged, without any check for null.
     */
    private class GetLatestAlertsRequestListener implements RequestListener<AlertsList> {

        private AlertsSource.RequestToken token;

        public GetLatestAlertsRequestListener(@NonNull AlertsSource.RequestToken token) {
            this.token = token;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if(alertsSourceListeners != null && alertsSourceListeners.size() > 0) {
                for(AlertsSource.Listener l : alertsSourceListeners) {
                    l.onMessagesFailedToLoad(SpiceAlertsApi.this, token, e);
                }
            }
        }

        @Override
        public void onRequestSuccess(AlertsList alerts) {
            if(alertsSourceListeners != null && alertsSourceListeners.size() > 0) {
                for(AlertsSource.Listener l : alertsSourceListeners) {
                    l.onMessagesLoaded(SpiceAlertsApi.this, token, alerts);
                }
            }
        }
    }

    private class GetAlertGroupsRequestListener
            implements RequestListener<AlertGroupsInfo> {

        /**
         * Kept from the moment of the call, so callbacks name the org that was actually requested.
         */
        private String orgId;

        public GetAlertGroupsRequestListener(@NonNull String orgId) {
            this.orgId = orgId;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if(alertGroupsListeners != null && alertGroupsListeners.size() > 0) {
                for(AlertGroups.Listener l : alertGroupsListeners) {
                    l.onGroupsFailedToLoad(SpiceAlertsApi.this, orgId, spiceException);
                }
            }
        }

        @Override
        public void onRequestSuccess(AlertGroupsInfo alertGroupsInfo) {
            if(alertGroupsListeners != null && alertGroupsListeners.size() > 0) {
                // Null here means the fromCache path found no entry.
                if(alertGroupsInfo == null) {
                    for (AlertGroups.Listener l : alertGroupsListeners) {
                        l.onGroupsNotFoundInCache(SpiceAlertsApi.this, orgId);
                    }
                } else {
                    for (AlertGroups.Listener l : alertGroupsListeners) {
                        // AlertGroupsInfo is split into the organisation-level group and the list
                        // of alert groups before being passed on.
                        l.onGroupsLoaded(
                                SpiceAlertsApi.this,
                                orgId,
                                alertGroupsInfo.getOrgAlertGroup(),
                                alertGroupsInfo.getAlertGroups()
                        );
                    }
                }
            }
        }
    }
}
