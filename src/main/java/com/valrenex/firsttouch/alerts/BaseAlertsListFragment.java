/*
 * Shows a list of alerts gathered from several alert groups, loading them in stages tracked by
 * State. Cached groups come first, then cached alerts, then groups from the network, and last live
 * alerts from the live feed. Each callback from AlertGroups, CachedFeed and LiveFeed moves the
 * state forward and starts the next stage, and both feeds merge their alerts into one adapter.
 * Listeners are added in onStart and removed in onStop, and onStart restarts the current stage.
 * While the fragment is resumed, an ordered-broadcast receiver registered at priority 100 aborts
 * new-alert broadcasts for the groups being shown. Deletion goes to the live feed and then to the
 * cached feed, and two counters decide when the progress dialog closes and which message is shown.
 */
package com.valrenex.firsttouch.alerts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.firsttouch.alerts.model.CachedFeed;
import com.valrenex.firsttouch.alerts.model.LiveFeed;
import com.valrenex.firsttouch.alerts.widget.BaseAlertsListAdapter;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Fragment that runs the UI for browsing and managing a flat list of alerts from
 * different sources (alert groups).
 */
public abstract class BaseAlertsListFragment extends Fragment implements CachedFeed.Listener, LiveFeed.Listener
{

    // ============================================================================================================ //
    //                                       Private Types and Constants                                            //
    // ============================================================================================================ //


    private enum State
    {
        /**
         * State only moves forward along the order declared here. INITIAL can also jump straight
         * to CACHED_ALERTS_LOADED when the groups are missing from the cache or fail to load
         * locally.
         */
        INITIAL, // waiting info about groups from local db
        CACHED_ALERT_GROUPS_LOADED, // in the process of loading cached messages
        CACHED_ALERTS_LOADED, // waiting fresh data about groups via network
        FRESH_ALERT_GROUPS_LOADED, // in the process of loading fresh messages via network
        FRESH_ALERTS_LOADED // not loading or waiting
    }

    /**
     * Bundle keys for the two deletion counters, so a deletion running during recreation can still
     * finish counting down.
     */
    private static final String STATE_KEY_PENDING_CACHE_DELETIONS = "StateKey.pendingDel";
    private static final String STATE_KEY_DELETION_FAILURES = "StateKey.delFailures";


    // ============================================================================================================ //
    //                                                 Properties                                                   //
    // ============================================================================================================ //


    /**
     * Gets the set of alert groups this fragment works with.
     */
    public AlertGroups getAlertGroups() {
        // Null until onActivityCreated calls the subclass factory.
        return alertGroups;
    }

    /**
     * Gets the cached feed the alerts are loaded from.
     */
    public CachedFeed getCachedFeed() {
        return cachedFeed;
    }

    /**
     * Gets the live feed controlled by this fragment.
     */
    public LiveFeed getLiveFeed() {
        return liveFeed;
    }

    public BaseAlertsListAdapter getListAdapter() {
        // Null until the first batch of messages arrives from either feed.
        return listAdapter;
    }

    public AbsListView getListView() {
        // Null until onViewCreated finds the list view.
        return listView;
    }


    // ============================================================================================================ //
    //                                             Member Variables                                                 //
    // ============================================================================================================ //


    private Listener listener;


    /**
     * State is not saved, so a recreated fragment starts the staged load again from INITIAL.
     */
    private State                     state = State.INITIAL;
    private BaseAlertsListAdapter     listAdapter;
    private AlertGroups               alertGroups;
    private AlertGroups.Listener      alertGroupsListener;
    private CachedFeed                cachedFeed;
    private LiveFeed                  liveFeed;
    /**
     * The number of cache deletions still expected after a network deletion; onMessageDeleted
     * counts it down.
     */
    private int                       pendingCacheDeletions;
    /**
     * The number of failed IDs from the last network deletion; it chooses the full or partial
     * success message.
     */
    private int                       deleteFailures;
    private AbsListView               listView;
    private BroadcastReceiver         newMsgBroadcastReceiver;
    private IntentFilter              newMsgBroadcastIntentFilter;


    // ============================================================================================================ //
    //                                                   Methods                                                    //
    // ============================================================================================================ //


    /**
     * Creates the broadcast receiver that listens for new alerts notifications and
     * updates the UI accordingly. This method is called by {@link #onCreate(Bundle)}.
     */
    protected BroadcastReceiver createNewMessageBroadcastReceiver() {
        // The anonymous receiver reads state and both feeds from the fragment at the moment a
        // broadcast arrives, not when the receiver was created.
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                Session current = Session.getCurrent();
                // Broadcasts for an organisation other than the current session's are left
                // untouched.
                if (StringUtils.equals(intent.getStringExtra("Extras.orgId"),
                                       current.getOrgId())) {
                    String recipientId = intent.getStringExtra("Extras.recipientId");
                    switch (state) {
                        case FRESH_ALERTS_LOADED:
                            // Aborting stops lower-priority receivers of the ordered broadcast,
                            // and the list is refreshed here instead.
                            if (liveFeed.getSourceIds().contains(recipientId)) {
                                abortBroadcast();
                                onNewAlertNotificationReceived();
                            }
                            break;
                        case FRESH_ALERT_GROUPS_LOADED:
                            // fresh alerts are being loaded already; only suppress the notification
                            if (liveFeed.getSourceIds().contains(recipientId)) {
                                abortBroadcast();
                            }
                            break;
                        case CACHED_ALERTS_LOADED:
                        case CACHED_ALERT_GROUPS_LOADED:
                            // we're waiting for caught-up alert groups to start loading alerts anyway,
                            // there is no reason to update the list on new alerts; also, by aborting
                            // the broadcast, we're making sure no new notification arrive to the user
                            // until we're caught up
                            if (cachedFeed.getSourceIds().contains(recipientId)) {
                                abortBroadcast();
                            }
                            break;
                        // In INITIAL no sources are known yet, so the broadcast goes on to other
                        // receivers.
                        default:
                            break;
                    }
                }
            }
        };
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each callback drops results for an organisation other than the current session's, so
        // only the signed-in organisation's groups advance the state.
        alertGroupsListener = new AlertGroups.SimpleListener()
        {
            @Override
            public void onGroupsLoaded(@NonNull AlertGroups source,
                                       @NonNull String orgId,
                                       @NonNull Group orgAlertGroup,
                                       @NonNull List<Group> alertGroups) {
                if (StringUtils.equals(orgId, Session.getCurrent().getOrgId())) {
                    BaseAlertsListFragment.this.onGroupsLoaded(orgAlertGroup, alertGroups);
                }
            }

            @Override
            public void onGroupsFailedToLoad(@NonNull AlertGroups source, @NonNull String orgId, Exception e) {
                if (StringUtils.equals(orgId, Session.getCurrent().getOrgId())) {
                    BaseAlertsListFragment.this.onGroupsFailedToLoad(e);
                }
            }

            @Override
            public void onGroupsNotFoundInCache(@NonNull AlertGroups source, @NonNull String orgId) {
                if (StringUtils.equals(orgId, Session.getCurrent().getOrgId())) {
                    BaseAlertsListFragment.this.onGroupsNotFoundInCache();
                }
            }
        };
        newMsgBroadcastReceiver = createNewMessageBroadcastReceiver();
        newMsgBroadcastIntentFilter = new IntentFilter(NewMessageBroadcast.getIntentAction(getActivity()));
        // Priority 100 places this receiver ahead of lower-priority receivers of the ordered
        // broadcast, which is what lets abortBroadcast keep the broadcast from them.
        newMsgBroadcastIntentFilter.setPriority(100);
        if (savedInstanceState != null) {
            // A missing key reads back as 0, matching the rule in onSaveInstanceState that only
            // positive counters are written.
            pendingCacheDeletions = savedInstanceState.getInt(STATE_KEY_PENDING_CACHE_DELETIONS);
            deleteFailures = savedInstanceState.getInt(STATE_KEY_DELETION_FAILURES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing only positive values keeps the bundle free of idle counters; a missing key still
        // restores as 0.
        if (pendingCacheDeletions > 0) {
            outState.putInt(STATE_KEY_PENDING_CACHE_DELETIONS, pendingCacheDeletions);
        }
        if (deleteFailures > 0) {
            outState.putInt(STATE_KEY_DELETION_FAILURES, deleteFailures);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The subclass factories run before onStart, which needs all three objects to register
        // listeners and start loading.
        alertGroups = createAlertGroups();
        cachedFeed = createCachedFeed();
        liveFeed = createLiveFeed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain an AbsListView with id android.R.id.list, or the cast fails; the
        // adapter is attached to it later.
        listView = (AbsListView) view.findViewById(android.R.id.list);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added before the load restarts below, so the callbacks of that load are
        // not missed.
        alertGroups.addListener(alertGroupsListener);
        cachedFeed.addListener(this);
        liveFeed.addListener(this);
        // resume loading process if paused
        switch (state) {
            // Callbacks that came in while stopped were lost when the listeners were removed, so
            // the current stage's load runs again. For example, a fragment stopped in
            // CACHED_ALERT_GROUPS_LOADED reloads the cached feed.
            case FRESH_ALERT_GROUPS_LOADED:
                liveFeed.load();
                break;
            case CACHED_ALERTS_LOADED:
                // groups load in the background
                alertGroups.loadGroups(false);
                break;
            case CACHED_ALERT_GROUPS_LOADED:
                cachedFeed.load();
                break;
            case INITIAL:
                // do a local load first...
                alertGroups.loadGroups(true);
                break;
            case FRESH_ALERTS_LOADED:
                // no need to do anything
                break;
        }
    }

    @Override
    public void onStop() {
        // While stopped, feed and group callbacks are not delivered and the state does not
        // advance; onStart restarts the stage.
        liveFeed.removeListener(this);
        cachedFeed.removeListener(this);
        alertGroups.removeListener(alertGroupsListener);
        super.onStop();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while resumed, so a broadcast that arrives while paused is
        // not aborted here.
        getActivity().registerReceiver(newMsgBroadcastReceiver, newMsgBroadcastIntentFilter);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(newMsgBroadcastReceiver);
        super.onPause();
    }

    /**
     * Callback method invoked when the set of alert groups this list is working with has been
     * loaded (could be from local cache or network). In state {@link State#INITIAL} the cached
     * alerts of the groups are loaded next; in state {@link State#CACHED_ALERTS_LOADED} the fresh
     * alerts are loaded via the live feed. Other states are ignored.
     *
     * @param orgAlertGroup the org-alert group instance
     * @param alertGroups   the alert groups
     */
    protected void onGroupsLoaded(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        // The groups callback serves two stages, chosen by state. In INITIAL it came from the
        // local load; in CACHED_ALERTS_LOADED it came from the network load.
        switch (state) {
            // Example: with groups A and B, org group O and group-based alerts on, the live feed
            // gets A, B and O, each with the latest cached message time for that ID. With the flag
            // off it gets only O.
            case CACHED_ALERTS_LOADED:
                state = State.FRESH_ALERT_GROUPS_LOADED;
                Map<String, DateTime> info = new HashMap<>();
                if (getResources().getBoolean(R.bool.appconfig_alerts_group_based_supported)) {
                    for (Group g : alertGroups) {
                        info.put(g.getId(), cachedFeed.getLatestMessageTime(g.getId()));
                    }
                }
                info.put(orgAlertGroup.getId(), cachedFeed.getLatestMessageTime(orgAlertGroup.getId()));
                liveFeed.setSources(info);
                liveFeed.load();
                break;
            // The org group's ID is always included; the other groups are added only when
            // group-based alerts are supported.
            case INITIAL:
                state = State.CACHED_ALERT_GROUPS_LOADED;
                Set<String> groupIds = new StringSet();
                if (getResources().getBoolean(R.bool.appconfig_alerts_group_based_supported)) {
                    for (Group g : alertGroups) {
                        groupIds.add(g.getId());
                    }
                }
                groupIds.add(orgAlertGroup.getId());
                cachedFeed.setSourceIds(groupIds);
                cachedFeed.load();
                break;
            default:
                break;
        }
    }


    /**
     * Only the local lookup can get here in INITIAL. It skips the cached-alerts stage and goes
     * straight to loading groups from the network.
     */
    protected void onGroupsNotFoundInCache() {
        if (State.INITIAL == state) {
            state = State.CACHED_ALERTS_LOADED;
            alertGroups.loadGroups(false);
        }
    }

    /**
     * A local failure falls through to the network load. A network failure shows an error and
     * leaves the state unchanged, so the next onStart requests the groups again.
     */
    protected void onGroupsFailedToLoad(Exception e) {
        if (State.INITIAL == state) {
            state = State.CACHED_ALERTS_LOADED;
            alertGroups.loadGroups(false);
        } else if (State.CACHED_ALERTS_LOADED == state) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_load_alert_groups);
        }
    }


    @Override
    public void onMessagesLoaded(@NonNull CachedFeed feed) {
        // Only the first cached load moves the state on and starts the network groups load; later
        // cached loads only merge.
        if (State.CACHED_ALERT_GROUPS_LOADED == state) {
            state = State.CACHED_ALERTS_LOADED;
            alertGroups.loadGroups(false);
        }
        // Whichever feed delivers first creates the adapter and attaches it to the list view.
        if (listAdapter == null) {
            listAdapter = createListAdapter();
            listView.setAdapter(listAdapter);
        }
        // done
        listAdapter.mergeCachedAlerts(feed.getMessages());
    }

    @Override
    public void onMessagesSaved(@NonNull CachedFeed feed) {
        // nothing to do by default
    }


    @Override
    public void onMessagesLoaded(@NonNull LiveFeed liveFeed, @NonNull List<Alert> messages) {
        // create the adapter if needed
        if (listAdapter == null) {
            listAdapter = createListAdapter();
            listView.setAdapter(listAdapter);
        }
        // merge the loaded alerts
        listAdapter.mergeFreshAlerts(messages);

        // Only the first live load moves the state on; later refreshes leave it at
        // FRESH_ALERTS_LOADED.
        if (State.FRESH_ALERT_GROUPS_LOADED == state) {
            state = State.FRESH_ALERTS_LOADED;
        }
        // Fresh alerts are written to the cached feed, so they are among the cached alerts shown
        // by a later cold start; an empty batch skips the write.
        if (!messages.isEmpty()) {
            cachedFeed.saveMessages(messages);
        }
    }


    /**
     * Attempts to refresh the UI by loading new alerts from the live feed.
     * Nothing happens until the fresh alerts have been loaded for the first time.
     */
    public void refresh() {
        // In every other state the staged load is still running or will resume in onStart, so a
        // refresh is ignored.
        if (State.FRESH_ALERTS_LOADED == state) {
            liveFeed.load();
        }
    }

    // ============================================================================================================ //
    //                                              Business Logic                                                  //
    // ============================================================================================================ //


    protected void viewAlertAttachments(@NonNull Alert alert) {
        // putParcelableArrayListExtra requires an ArrayList, so the attachments are placed in a
        // new one.
        startActivity(new Intent(getActivity(), AttachmentsCatalogActivity.class)
                              .putParcelableArrayListExtra("Extras.attachments",
                                                           new ArrayList<>(alert.getAttachments())));
    }


    // ============================================================================================================ //
    //                                              Message Deletions                                               //
    // ============================================================================================================ //


    protected void requestDeleteAlertsConfirmation(@NonNull Set<String> alertIds) {
        ((BaseAlertsListActivity) getActivity()).requestDeleteAlertsConfirmation(alertIds);
    }

    /**
     * The progress dialog shown here is closed by onMessageDeletionError or by the last
     * onMessageDeleted; this method always returns true.
     */
    public boolean deleteAlerts(@NonNull Set<String> alertIds) {
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_delete_alerts);
        liveFeed.deleteMessages(alertIds);
        return true;
    }

    @Override
    public void onMessageDeletionResult(@NonNull LiveFeed liveFeed,
                                        @NonNull Set<String> succeeded,
                                        @NonNull Set<String> failed) {
        // When no deletion succeeded (all failed, or both sets are empty), the result is handled
        // as an error.
        if (succeeded.isEmpty()) {
            onMessageDeletionError(liveFeed, failed, null);
        } else {
            // Example: 3 succeeded and 1 failed sets pending to 3 and failures to 1. Each of the 3
            // cache deletions counts pending down, and at zero the partial success message is
            // shown.
            pendingCacheDeletions = succeeded.size();
            deleteFailures = failed.size();
            for (String id : succeeded) {
                cachedFeed.deleteMessage(id);
            }
        }
    }

    @Override
    public void onMessageDeletionError(@NonNull LiveFeed liveFeed, @NonNull Set<String> alertIds, Exception e) {
        // The counters are reset so a later deletion starts from zero.
        pendingCacheDeletions = 0;
        deleteFailures = 0;
        ProgressUtils.dismissProgressDialog(this);
        ProgressUtils.showError(getActivity(), R.string.error_msg_delete_alert);
    }

    @Override
    public void onMessageDeleted(@NonNull CachedFeed feed, @NonNull String id) {
        // The adapter may still be null if no alerts have loaded yet; the count still goes down.
        if (listAdapter != null) {
            listAdapter.remove(id);
        }
        // wait until all the deletions are complete
        if (--pendingCacheDeletions <= 0) {
            // no more pending deletions
            ProgressUtils.dismissProgressDialog(this);
            // With no failures the full success message is shown, otherwise the partial one.
            // Because the test is <= 0, a callback that arrives with the counter already at 0 also
            // closes the dialog and resets the counters.
            ProgressUtils.showResult(getActivity(),
                                     deleteFailures == 0 ? R.string.info_msg_delete_alerts
                                                         : R.string.info_msg_delete_alerts_partial_success);
            // reset counters
            pendingCacheDeletions = deleteFailures = 0;
        }
    }


    // ============================================================================================================ //
    //                                           Listener Notifications                                             //
    // ============================================================================================================ //


    protected void notifyAlertSelected(@NonNull Alert alert) {
        // Must be called only while attached; listener is null after onDetach.
        listener.onAlertSelected(this, alert);
    }


    // ============================================================================================================ //
    //                                                  Alerts                                                      //
    // ============================================================================================================ //


    protected void onNewAlertNotificationReceived() {
        // refresh reloads the live feed only in FRESH_ALERTS_LOADED, the one state in which the
        // receiver calls this method.
        refresh();

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
        // getRingtone can return null when the default sound cannot be resolved, and then nothing
        // is played.
        if (ringtone != null) {
            ringtone.play();
        }

    }

    /**
     * Called when alerts are manually marked read. By default, does nothing.
     *
     * @param messageIds the IDs of the alerts that have been marked read
     */
    public void notifyAlertsMarkedRead(@NonNull Set<String> messageIds) {
    }


    // ============================================================================================================ //
    //                                   Subclasses Configuration Methods                                           //
    // ============================================================================================================ //


    @NonNull
    protected abstract BaseAlertsListAdapter createListAdapter();

    /**
     * Each factory is called every time onActivityCreated runs, and the result must be non-null
     * because onStart uses it directly.
     */
    @NonNull
    protected abstract AlertGroups createAlertGroups();

    @NonNull
    protected abstract CachedFeed createCachedFeed();

    @NonNull
    protected abstract LiveFeed createLiveFeed();


    // ============================================================================================================ //
    //                                                 Callbacks                                                    //
    // ============================================================================================================ //


    /**
     * Callback notified by {@link BaseAlertsListFragment}.
     */
    public interface Listener
    {
        /**
         * Called when the user selects an alert from the list.
         *
         * @param fragment the fragment from which the selection originated
         * @param alert    the selected alert
         */
        void onAlertSelected(@NonNull BaseAlertsListFragment fragment, @NonNull Alert alert);
    }

}
