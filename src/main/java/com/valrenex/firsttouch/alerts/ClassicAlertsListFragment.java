/*
 * Shows the user's alerts as a list with swipe-to-refresh, a footer that shows the count and loads
 * more, and a long-press multi-select mode for marking alerts read, deleting them or opening
 * message info. onCreate builds the Spice-backed alerts API, alerts cache, users source and
 * reading history. onStart starts them and attaches the listeners, and onStop tears them down in
 * reverse order. User display names and alert group names can arrive before the list adapter
 * exists, so they are parked in fields and handed over in createListAdapter. Delete permission
 * starts from the session role and is recomputed whenever alert groups load.
 */
package com.valrenex.firsttouch.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.firsttouch.alerts.model.CachedFeed;
import com.valrenex.firsttouch.alerts.model.LiveFeed;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsApi;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsCache;
import com.valrenex.firsttouch.alerts.robospice.SpiceCachedFeed;
import com.valrenex.firsttouch.alerts.robospice.SpiceLiveFeed;
import com.valrenex.firsttouch.alerts.widget.BaseAlertsListAdapter;
import com.valrenex.firsttouch.alerts.widget.ClassicAlertsListAdapter;
import com.valrenex.firsttouch.alerts.widget.LoadMoreListener;
import com.valrenex.firsttouch.alerts.widget.LoadMoreView;
import com.valrenex.tokknox.messaging.IntentBuilder;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The base fragment supplies the cached feed, live feed and group callbacks overridden here; this
 * class adds item clicks and the contextual action mode for multiple selection.
 */
public class ClassicAlertsListFragment extends BaseAlertsListFragment
        implements AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener {

    /**
     * A single object serves as the alert groups source, as both arguments of the live feed, and
     * as the target of read-status updates.
     */
    private SpiceAlertsApi alertsApi;
    private AlertsApi.Listener alertsApiListener;
    private SpiceAlertsCache alertsCache;
    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    /**
     * Built on alertsApi; it is reloaded after read-status updates, group loads and new alert
     * notifications, and it notifies the list adapter.
     */
    private ReadingHistory readingHistory;
    private IntentFilter timeChangedFilter;
    private BroadcastReceiver timeChangedListener;

    /**
     * Holds user names only while no adapter exists; createListAdapter hands them over and sets
     * this back to null.
     */
    private Map<String, String> displayNames;
    /**
     * Same parking role as displayNames, for group id to display name pairs.
     */
    private Map<String, String> alertGroupNames;

    /**
     * Decides whether the delete action is shown in the contextual menu; set from the session role
     * at creation and updated after group loading.
     */
    private boolean allowAlertDeletions;

    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreView loadMoreView;
    /**
     * Kept across view recreation; onActivityCreated only swaps in the new footer view.
     */
    private LoadMoreListener loadMoreController;
    /**
     * True between onLoadStarted and onLoadCompleted; it blocks a second refresh from the swipe or
     * the menu, and restores the spinner when the view is rebuilt.
     */
    private boolean refreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives a permission before any groups have loaded, based on role alone.
        allowAlertDeletions = getDefaultDeletePermission();

        alertsApi = new SpiceAlertsApi(getActivity());
        // The same bundle is handed to alertsApi and alertsCache again in onSaveInstanceState, so
        // both get back their saved state on recreation.
        alertsApi.onCreate(savedInstanceState);

        alertsCache = new SpiceAlertsCache(getActivity());
        alertsCache.onCreate(savedInstanceState);

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(UsersSource source, UsersList users) {
                // Maps user id to formatted name; if an id appears twice, the last user wins.
                Map<String, String> userNames = new HashMap<>();
                for (User user : users) {
                    userNames.put(user.getUserId(), UserFormatter.formatName(user));
                }
                // If the adapter already exists, names go straight into it; otherwise they wait in
                // displayNames for createListAdapter.
                ClassicAlertsListAdapter adapter = (ClassicAlertsListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setUserNames(userNames);
                } else {
                    displayNames = userNames;
                }
            }

            @Override
            public void onUsersNotFoundInCache(UsersSource source) {
                // A cache miss falls through to load(false), whereas onStart asks for load(true).
                source.load(false);
            }
        };

        readingHistory = new ReadingHistory(alertsApi);

        alertsApiListener = new AlertsApi.SimpleListener() {
            @Override
            public void onAlertsReadStatusUpdated(@NonNull AlertsApi api,
                                                  @NonNull AlertsApi.UpdateReadStatusRequestToken token,
                                                  @NonNull Set<String> messageIds) {
                // Reloads reading history only after the server confirms the new read status.
                readingHistory.load();
            }

            @Override
            public void onAlertsReadStatusFailedToUpdate(@NonNull AlertsApi api,
                                                         @NonNull AlertsApi.UpdateReadStatusRequestToken token,
                                                         @NonNull Set<String> messageIds) {
                ProgressUtils.showError(getActivity(), R.string.error_msg_mark_alerts_read);
            }
        };

        // ACTION_TIME_TICK arrives every minute, and the other two actions arrive on clock or zone
        // changes, so relative times stay current.
        timeChangedFilter = new IntentFilter();
        timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        timeChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refresh relative times shown in the list
                ClassicAlertsListAdapter adapter = (ClassicAlertsListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyTimeChanged();
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        alertsApi.onSaveInstanceState(outState);
        alertsCache.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        AbsListView alertsList = getListView();
        if (alertsList instanceof ListView) {
            // The controller is made once and reused across activity recreation. It takes the
            // loadMoreView built in onViewCreated, which runs before onActivityCreated, so the
            // footer exists by then; a rebuilt view hands it its new footer.
            if (loadMoreController == null) {
                loadMoreController = new LoadMoreListener(getCachedFeed(), loadMoreView);
            } else {
                loadMoreController.setLoadMoreView(loadMoreView);
            }
            alertsList.setOnScrollListener(loadMoreController);
        }
    }

    @NonNull
    @Override
    protected AlertGroups createAlertGroups() {
        // The alerts API object doubles as the groups source.
        return alertsApi;
    }

    @NonNull
    @Override
    protected CachedFeed createCachedFeed() {
        return new SpiceCachedFeed(alertsCache);
    }

    @NonNull
    @Override
    protected LiveFeed createLiveFeed() {
        return new SpiceLiveFeed(alertsApi, alertsApi);
    }

    @NonNull
    @Override
    protected BaseAlertsListAdapter createListAdapter() {
        ClassicAlertsListAdapter listAdapter = new ClassicAlertsListAdapter(getActivity(), readingHistory);
        // The adapter listens to reading history from creation; onStart registers it again and
        // onStop removes it.
        readingHistory.addListener(listAdapter);
        // Applies names that arrived before the adapter existed, then clears the field so they are
        // not applied twice.
        if (displayNames != null) {
            listAdapter.setUserNames(displayNames);
            displayNames = null;
        }
        if (alertGroupNames != null) {
            listAdapter.setAlertGroupNames(alertGroupNames);
            alertGroupNames = null;
        }
        return listAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_simple_list_with_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_accent);
        // Restores the spinner if a refresh was still in progress when the view was rebuilt.
        swipeRefreshLayout.setRefreshing(refreshing);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!refreshing) {
                    refresh();
                }
            }
        });

        AbsListView alertsList = getListView();
        alertsList.setOnItemClickListener(this);
        // In modal multi-choice mode a long press starts the action mode, and selection changes
        // are reported to the MultiChoiceModeListener methods below.
        alertsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        alertsList.setMultiChoiceModeListener(this);

        if (alertsList instanceof ListView) {
            // The footer is added as non-selectable; its text comes from updateMessagesCount. With
            // a non-ListView the footer stays null and onActivityCreated creates no load-more
            // controller.
            loadMoreView = new LoadMoreView(view.getContext());
            ((ListView) alertsList).addFooterView(loadMoreView, null, false);
        } else {
            loadMoreView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((SpiceCachedFeed) getCachedFeed()).start();
        ((SpiceLiveFeed) getLiveFeed()).start();

        ClassicAlertsListAdapter listAdapter = (ClassicAlertsListAdapter) getListAdapter();
        if (listAdapter != null) {
            // Re-attaches the adapter that onStop detached.
            readingHistory.addListener(listAdapter);
        }
        readingHistory.start();
        alertsApi.addListener(alertsApiListener);
        alertsApi.start();
        alertsCache.start();
        usersSource.addListener(usersSourceListener);
        usersSource.start();

        // Requests users only when no names are parked or already held by the adapter, so a
        // restart with names in place skips the load.
        if (displayNames == null && (listAdapter == null || listAdapter.getUserNames() == null)) {
            usersSource.load(true);
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart in reverse order: sources are stopped and listeners removed before the
        // feeds stop.
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);
        alertsCache.stop();
        alertsApi.stop();
        alertsApi.removeListener(alertsApiListener);
        readingHistory.stop();
        ClassicAlertsListAdapter listAdapter = (ClassicAlertsListAdapter) getListAdapter();
        if (listAdapter != null) {
            readingHistory.removeListener(listAdapter);
        }
        ((SpiceLiveFeed) getLiveFeed()).stop();
        ((SpiceCachedFeed) getCachedFeed()).stop();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering in onResume and unregistering in onPause keep the pair balanced;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        getActivity().registerReceiver(timeChangedListener, timeChangedFilter);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(timeChangedListener);

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_alerts_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // A refresh that is already running is not restarted, but the item still counts as
                // handled.
                if (!refreshing) {
                    refresh();
                }
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    public void onMessagesLoaded(@NonNull CachedFeed cachedFeed) {
        super.onMessagesLoaded(cachedFeed);

        updateMessagesCount();
        // Clears the load-more controller's loading state once the cached page arrives.
        loadMoreController.setLoading(false);

        // Moves off the first child only once; later loads find child 1 already shown and leave
        // it.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void onMessagesLoaded(@NonNull LiveFeed liveFeed, @NonNull List<Alert> alerts) {
        super.onMessagesLoaded(liveFeed, alerts);

        updateMessagesCount();

        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void onLoadStarted(@NonNull LiveFeed liveFeed) {
        // The flag is set before the spinner so that onRefresh sees a refresh in progress.
        refreshing = true;

        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onLoadCompleted(@NonNull LiveFeed liveFeed) {
        swipeRefreshLayout.setRefreshing(false);

        refreshing = false;
    }

    @Override
    public void onMessageDeleted(@NonNull CachedFeed cachedFeed, @NonNull String messageId) {
        super.onMessageDeleted(cachedFeed, messageId);

        updateMessagesCount();
    }

    @Override
    public void onMessageDeletionResult(@NonNull LiveFeed liveFeed, @NonNull Set<String> deleted, @NonNull Set<String> failed) {
        super.onMessageDeletionResult(liveFeed, deleted, failed);

        updateMessagesCount();
    }

    /**
     * Writes the alert count into the footer through a plurals resource, for example "3" selects
     * the quantity form for three; with no adapter the count is 0.
     */
    private void updateMessagesCount() {
        if (loadMoreView != null) {
            int count = 0;
            BaseAlertsListAdapter listAdapter = getListAdapter();
            if (listAdapter != null) {
                count = listAdapter.getCount();
            }
            loadMoreView.setText(getResources().getQuantityString(R.plurals.numberOfAlerts, count, count));
        }
    }

    @Override
    protected void onGroupsLoaded(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        super.onGroupsLoaded(orgAlertGroup, alertGroups);

        // Maps group id to display name. The org group is put last, so its fixed label replaces
        // any list entry with the same id.
        HashMap<String, String> names = new HashMap<>();
        for (Group group : alertGroups) {
            names.put(group.getId(), group.getDisplayName());
        }
        names.put(orgAlertGroup.getId(), getString(R.string.fragment_alert_groups_list_org_alert_group_name));

        // Recomputes permission now that the org group's admin list is known.
        updateDeletePermission(determineDeletePermission(orgAlertGroup, alertGroups));

        // Gives reading history the groups before load, so the load covers them;
        // onNewAlertNotificationReceived also relies on these ids being present.
        readingHistory.addAlertGroup(orgAlertGroup);
        readingHistory.addAlertGroups(alertGroups);
        readingHistory.load();

        // Same pattern as user names: apply now, or park until createListAdapter.
        ClassicAlertsListAdapter listAdapter = (ClassicAlertsListAdapter) getListAdapter();
        if (listAdapter != null) {
            listAdapter.setAlertGroupNames(names);
        } else {
            alertGroupNames = names;
        }
    }

    @Override
    protected void onGroupsFailedToLoad(Exception exception) {
        super.onGroupsFailedToLoad(exception);

        // A group load failure falls back to the role-only rule.
        updateDeletePermission(getDefaultDeletePermission());
    }

    protected boolean isAlertDeletionsAllowed() {
        return allowAlertDeletions;
    }

    protected boolean getDefaultDeletePermission() {
        boolean allow = false;

        Session session = Session.getCurrent();
        // The role comparison ignores case; with no session the result is false.
        if (session != null && StringUtils.equalsIgnoreCase("staff", session.getRole())) {
            allow = true;
        }

        return allow;
    }

    /**
     * Allows deletion for the staff role, or when the current user id is among the org group's
     * admins; the alertGroups list is not consulted.
     */
    protected boolean determineDeletePermission(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        boolean allow = false;

        Session session = Session.getCurrent();
        if (session != null && (
                StringUtils.equalsIgnoreCase("staff", session.getRole()) ||
                        orgAlertGroup.getAdminIds().contains(session.getUserId()))) {
            allow = true;
        }

        return allow;
    }

    protected final void updateDeletePermission(boolean allow) {
        allowAlertDeletions = allow;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        notifyAlertSelected((Alert) getListAdapter().getItem(position));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_alerts_list_contextual, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns true only when a visibility changed, which tells the action mode its menu must
        // be redrawn.
        boolean updated = false;

        MenuItem deleteOption = menu.findItem(R.id.action_delete);
        boolean current = deleteOption.isVisible();
        boolean required = isAlertDeletionsAllowed();
        if (current != required) {
            deleteOption.setVisible(required);
            updated = true;
        }

        MenuItem infoOption = menu.findItem(R.id.action_info);
        current = infoOption.isVisible();
        required = isMessageInfoOptionAvailable();
        if (current != required) {
            infoOption.setVisible(required);
            updated = true;
        }

        return updated;
    }

    // Message info is available only for messages sent by the logged in user and only if
    // exactly one message has been selected in the list
    private boolean isMessageInfoOptionAvailable() {
        boolean available = false;

        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        if (checkedItems != null) {
            int selectedItemsCount = 0;
            int offset = 0;
            int count = getListAdapter().getCount();
            // Returns false as soon as a second checked position is met. For example, positions 2
            // and 5 checked gives false at 5; only 2 checked gives true if the current user sent
            // that alert.
            for ( ; offset < count; ++offset) {
                if (!checkedItems.get(offset)) {
                    continue;
                }
                if (1 <= selectedItemsCount) {
                    return false;
                }
                ++selectedItemsCount;
                // Reflects the single checked item seen so far; with nothing checked it stays
                // false.
                available = StringUtils.equals(Session.getCurrent().getUserId(), ((Alert) getListAdapter().getItem(offset)).getSenderId());
            }
        }

        return available;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.action_mark_as_read:
                // Sends the read status to the server and also marks the alerts locally, so the
                // list shows them read before confirmation arrives.
                Set<String> ids = getSelectedAlertIds(getListView(), getListAdapter());
                alertsApi.updateMessageReadStatus(ids, true);
                readingHistory.markReadLocally(ids);
                mode.finish();

                processed = true;
                break;
            case R.id.action_delete:
                // Deletion goes through a confirmation request rather than straight to the API.
                requestDeleteAlertsConfirmation(getSelectedAlertIds(getListView(), getListAdapter()));
                mode.finish();

                processed = true;
                break;
            case R.id.action_info:
                // The info action is visible only when exactly one item is checked, so the set
                // holds one id.
                String id = getSelectedAlertIds(getListView(), getListAdapter()).iterator().next();
                Intent intent = new IntentBuilder(getActivity()).createMessageInfoIntent(id);
                startActivity(intent);
                mode.finish();

                processed = true;
                break;
        }

        return processed;
    }

    private Set<String> getSelectedAlertIds(AbsListView absListView, BaseAlertsListAdapter baseAlertsListAdapter) {
        // Walks from the last adapter position down to 0 and stops once all checked items are
        // found. With 10 items and positions 1 and 4 checked, it adds 4 at offset 4, then 1 at
        // offset 1, and the count reaches 0.
        Set<String> ids = new StringSet();
        SparseBooleanArray checkedItems = absListView.getCheckedItemPositions();
        int selectedCount = absListView.getCheckedItemCount();
        int offset = baseAlertsListAdapter.getCount() - 1;
        for ( ; 0 < selectedCount && 0 <= offset; --offset) {
            if (checkedItems.get(offset)) {
                ids.add(((Alert) baseAlertsListAdapter.getItem(offset)).getId());
                --selectedCount;
            }
        }
        return ids;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // nothing to do
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Invalidating re-runs onPrepareActionMode, so the delete and info items follow the new
        // selection.
        mode.setTitle(String.format(getString(R.string.contextual_action_bar_selected_count), getListView().getCheckedItemCount()));
        mode.invalidate();
    }

    @Override
    protected void onNewAlertNotificationReceived() {
        super.onNewAlertNotificationReceived();

        // Reloads only once group ids are known, since the load is scoped to them.
        if (!readingHistory.getAlertGroupIds().isEmpty()) {
            readingHistory.load();
        }
    }

    @Override
    public void notifyAlertsMarkedRead(@NonNull Set<String> messageIds) {
        // Marks the alerts locally first so the list updates at once, then reloads to pick up the
        // server state.
        readingHistory.markReadLocally(messageIds);
        readingHistory.load();
    }
}
