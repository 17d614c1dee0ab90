/*
 * Shows alerts as cards: it feeds the base fragment a cached feed and a live feed built on Spice
 * alert API and cache objects, and opens image, video and audio attachments in an outside viewer.
 * Sources are started, and their listeners added, in onStart, and undone in reverse order in
 * onStop. Clock broadcasts are received only between onResume and onPause. User display names and
 * group names that arrive before the adapter exists are kept in fields and handed over when
 * createListAdapter builds it. Only one attachment download is tracked at a time, by name and
 * media type. That pair is saved with the instance state and re-requested on the next start.
 */
package com.valrenex.firsttouch.alerts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.firsttouch.alerts.model.CachedFeed;
import com.valrenex.firsttouch.alerts.model.LiveFeed;
import com.valrenex.firsttouch.alerts.model.MediaDescriptor;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsApi;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsCache;
import com.valrenex.firsttouch.alerts.robospice.SpiceCachedFeed;
import com.valrenex.firsttouch.alerts.robospice.SpiceLiveFeed;
import com.valrenex.firsttouch.alerts.widget.BaseAlertsListAdapter;
import com.valrenex.firsttouch.alerts.widget.CardAlertsListAdapter;
import com.valrenex.firsttouch.alerts.widget.LoadMoreListener;
import com.valrenex.firsttouch.alerts.widget.LoadMoreView;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CardsAlertsListFragment extends BaseAlertsListFragment {

    private static final String TAG = "CardsAlertsListFrag";

    /**
     * Bundle keys for the pending download. They are written only while a download is pending, so
     * on restore both read back as null when none was.
     */
    private static final String STATE_KEY_DOWNLOADING_MEDIA_TYPE = "StateKey.downloadingMediaType";
    private static final String STATE_KEY_DOWNLOADING_ATTACH_NAME = "StateKey.downloadingAttName";

    /**
     * One object fills three roles: it is the AlertGroups source and both arguments of the
     * SpiceLiveFeed.
     */
    private SpiceAlertsApi alertsApi;
    private SpiceAlertsCache alertsCache;

    private SpiceUsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    /**
     * Holding slot used only when users load before the adapter exists; createListAdapter applies
     * it and then nulls it.
     */
    private Map<String, String> displayNames;

    private IntentFilter timeChangedFilter;
    private BroadcastReceiver timeChangedListener;

    private SpiceAttachmentsSource attSource;
    private AttachmentsSource.AttachmentsSourceListener attSourceListener;
    /**
     * downloadingAttachmentName being non-null means a download is wanted. It also blocks new
     * preview clicks until the result arrives or is not found.
     */
    private String downloadingMediaType;
    private String downloadingAttachmentName;
    /**
     * True only while a request was issued during the current start-stop span; onStop resets it so
     * onStart can issue the request again.
     */
    private boolean downloadInProgress;

    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set between the live feed's onLoadStarted and onLoadCompleted; both refresh paths check it
     * to avoid starting a second refresh.
     */
    private boolean refreshing;
    /**
     * Same holding-slot rule as displayNames, for group id to name.
     */
    private Map<String, String> alertGroupNames;
    private LoadMoreView loadMoreView;
    /**
     * Kept across view rebuilds so the cached feed it was given at creation stays attached to the
     * scroll position.
     */
    private LoadMoreListener loadMoreController;

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertsApi = new SpiceAlertsApi(getActivity());
        alertsApi.onCreate(savedInstanceState);

        alertsCache = new SpiceAlertsCache(getActivity());
        alertsCache.onCreate(savedInstanceState);

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(@NonNull UsersSource usersSource, @NonNull UsersList usersList) {
                // Maps user id to formatted name; if a user id repeats, the later user's name
                // wins.
                final Map<String, String> displayNames = new HashMap<>();
                for (User user : usersList) {
                    displayNames.put(user.getUserId(), UserFormatter.formatName(user));
                }

                // This cast relies on createListAdapter, which only builds CardAlertsListAdapter.
                final CardAlertsListAdapter adp = (CardAlertsListAdapter) getListAdapter();
                if (adp != null) {
                    adp.setDisplayNames(displayNames);
                } else {
                    // Without an adapter the map waits here until createListAdapter picks it up.
                    CardsAlertsListFragment.this.displayNames = displayNames;
                }
            }

            @Override
            public void onUsersNotFoundInCache(@NonNull UsersSource usersSource) {
                // A cache miss is answered with a second load passing false, whereas onStart asks
                // with true.
                usersSource.load(false);
            }
        };

        // ACTION_TIME_TICK arrives each minute and can only be received by a receiver registered
        // in code, which is why this filter is registered in onResume rather than declared
        // statically.
        timeChangedFilter = new IntentFilter();
        timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final CardAlertsListAdapter adp = (CardAlertsListAdapter) getListAdapter();
                if (adp != null) {
                    adp.notifyTimeChanged();
                }
            }
        };

        attSource = new SpiceAttachmentsSource(getActivity(), new AttachmentsSpiceManager());
        attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {
            @Override
            public void onAttachmentDownloaded(@NonNull AttachmentsSource source, @NonNull String attachmentName, @Nullable String attachmentPath) {
                // A result for any other name is logged and dropped, so a late completion cannot
                // open a file the user is no longer waiting for.
                if (isCurrentDownload(attachmentName)) {
                    // downloadingMediaType is read here before onDownloadCompleted clears it;
                    // reversing these two calls would pass null as the media type.
                    displayAttachment(getActivity(), Uri.parse("file://" + attachmentPath), downloadingMediaType);
                    onDownloadCompleted();
                }
            }

            @Override
            public void onAttachmentNotFound(@NonNull AttachmentsSource source, @NonNull String attachmentName) {
                if (isCurrentDownload(attachmentName)) {
                    ProgressUtils.showError(getActivity(), R.string.error_msg_attachment_not_found);
                    onDownloadCompleted();
                }
            }

            // StringUtils.equals is null-safe, so when no download is pending every result is
            // treated as stale.
            private boolean isCurrentDownload(final String attachmentName) {
                boolean isCurrent = false;
                if (StringUtils.equals(attachmentName, downloadingAttachmentName)) {
                    isCurrent = true;
                } else {
                    TokKnoxLog.w(TAG,
                        "Download of %s finished, but we are waiting for %s. Skipped processing.",
                        attachmentName,
                        CardsAlertsListFragment.this.downloadingAttachmentName);
                }
                return isCurrent;
            }

            // Clearing all three fields lets the next preview click start a new download.
            private void onDownloadCompleted() {
                downloadingMediaType = null;
                downloadingAttachmentName = null;
                downloadInProgress = false;
            }
        };

        // Only the name and media type are restored; downloadInProgress stays false, so onStart
        // sends the request again.
        if (savedInstanceState != null) {
            downloadingMediaType = savedInstanceState.getString(STATE_KEY_DOWNLOADING_MEDIA_TYPE);
            downloadingAttachmentName = savedInstanceState.getString(STATE_KEY_DOWNLOADING_ATTACH_NAME);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        alertsApi.onSaveInstanceState(outState);
        alertsCache.onSaveInstanceState(outState);

        if (downloadingAttachmentName != null) {
            outState.putString(STATE_KEY_DOWNLOADING_MEDIA_TYPE, downloadingMediaType);
            outState.putString(STATE_KEY_DOWNLOADING_ATTACH_NAME, downloadingAttachmentName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the refresh action appears.
        setHasOptionsMenu(true);

        // The load-more listener is created once and reused when the activity is recreated. It is
        // fed the current loadMoreView, which is null when the list is not a ListView, and a
        // rebuilt view hands it its new footer.
        final AbsListView list = getListView();
        if (list instanceof ListView) {
            if (loadMoreController == null) {
                // onViewCreated has already run at this point, so loadMoreView is the footer of
                // the current view.
                loadMoreController = new LoadMoreListener(getCachedFeed(), loadMoreView);
            } else {
                loadMoreController.setLoadMoreView(loadMoreView);
            }
            list.setOnScrollListener(loadMoreController);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout has to supply the viewSwitcher and swipeRefresh ids that onViewCreated looks
        // up.
        return inflater.inflate(R.layout.layout_simple_list_with_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_accent);
        // Shows the spinner again when the view is rebuilt while a live load is still running.
        swipeRefreshLayout.setRefreshing(refreshing);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running load is ignored, though the gesture still shows the
                // spinner.
                if (!refreshing) {
                    refresh();
                }
            }
        });

        final AbsListView listView = getListView();
        if (listView instanceof ListView) {
            final ListView list = (ListView) listView;
            list.setDivider(null);
            list.setDividerHeight(0);
            // A header is added only when none exists, so a reused ListView does not stack padding
            // views; it is passed as non-selectable.
            if (list.getHeaderViewsCount() == 0) {
                list.addHeaderView(getLayoutInflater(savedInstanceState).inflate(R.layout.material_list_padding, list, false), null, false);
            }

            // This footer shows the alert count that updateMessagesCount writes.
            loadMoreView = new LoadMoreView(view.getContext());
            list.addFooterView(loadMoreView, null, false);
        } else {
            loadMoreView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((SpiceCachedFeed)getCachedFeed()).start();
        ((SpiceLiveFeed)getLiveFeed()).start();

        alertsApi.start();
        alertsCache.start();

        usersSource.addListener(usersSourceListener);
        usersSource.start();

        attSource.addListener(attSourceListener);
        attSource.onStart();

        // Users are requested only when neither the holding slot nor the adapter has names yet.
        if (displayNames == null) {
            final CardAlertsListAdapter adp = (CardAlertsListAdapter) getListAdapter();
            if ((adp == null) || (adp.getDisplayNames() == null)) usersSource.load(true);
        }

        // A download saved in state but not running is resumed here. The flag is cleared in
        // onStop, since results that finish while stopped never reach the listener.
        if (downloadingAttachmentName != null && !downloadInProgress) {
            downloadInProgress = true;
            attSource.download(downloadingAttachmentName, downloadingMediaType);
        }
    }

    @Override
    public void onStop() {
        attSource.onStop();
        attSource.removeListener(attSourceListener);
        // Results finishing after the listener is removed are never seen, so the flag is reset to
        // allow a new request on the next start.
        downloadInProgress = false;

        usersSource.stop();
        usersSource.removeListener(usersSourceListener);

        alertsCache.stop();
        alertsApi.stop();

        ((SpiceLiveFeed)getLiveFeed()).stop();
        ((SpiceCachedFeed)getCachedFeed()).stop();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the receiver paired with the resumed
        // state.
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
        boolean handled = false;

        final int itemId = item.getItemId();
        // Same guard as the swipe gesture; the item counts as handled even when a refresh is
        // already running.
        if (R.id.action_refresh == itemId) {
            if (!refreshing) {
                refresh();
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @NonNull
    @Override
    protected AlertGroups createAlertGroups() {
        // The API object itself serves as the group source.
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
        // A cover click opens the original attachment, not the preview shown on the card.
        CardAlertsListAdapter adp = new CardAlertsListAdapter(getActivity());
        adp.setListener(new CardAlertsListAdapter.Listener() {
            @Override
            public void onCoverClicked(@NonNull CardAlertsListAdapter adapter, Attachment preview, Attachment original) {
                CardsAlertsListFragment.this.showAttachment(original);
            }

            @Override
            public void onViewAllAttachments(@NonNull CardAlertsListAdapter adapter, @NonNull Alert alert) {
                viewAlertAttachments(alert);
            }

            @Override
            public void onDeleteAlert(@NonNull CardAlertsListAdapter adapter, @NonNull Alert alert) {
                // A one-id set reuses the same deletion confirmation as a multi-select delete.
                final Set<String> ids = new StringSet();
                ids.add(alert.getId());

                requestDeleteAlertsConfirmation(ids);
            }
        });
        // Values parked before the adapter existed are applied once and then dropped.
        if (displayNames != null) {
            adp.setDisplayNames(displayNames);
            displayNames = null;
        }
        if (alertGroupNames != null) {
            adp.setAlertGroupNames(alertGroupNames);
            alertGroupNames = null;
        }
        return adp;
    }

    @Override
    public void onMessagesLoaded(@NonNull CachedFeed cachedFeed) {
        super.onMessagesLoaded(cachedFeed);

        updateMessagesCount();

        // The cached page has arrived, so the load-more footer leaves its loading state.
        loadMoreController.setLoading(false);
        // The switcher's first child is shown until data arrives. showNext would wrap from the
        // second child back to the first, so it is called only while the first child is displayed.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void onMessagesLoaded(@NonNull LiveFeed liveFeed, @NonNull List<Alert> alerts) {
        super.onMessagesLoaded(liveFeed, alerts);

        // Alerts delivered by the live feed are marked read in one batched call; an empty batch
        // sends nothing.
        if (!alerts.isEmpty()) {
            final Set<String> ids = new StringSet();
            for (Alert alert : alerts) ids.add(alert.getId());
            alertsApi.updateMessageReadStatus(ids, true);
        }

        updateMessagesCount();

        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void onLoadStarted(@NonNull LiveFeed liveFeed) {
        refreshing = true;
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onLoadCompleted(@NonNull LiveFeed liveFeed) {
        swipeRefreshLayout.setRefreshing(false);
        refreshing = false;
    }

    @Override
    public void onMessageDeleted(@NonNull CachedFeed cachedFeed, @NonNull String alertId) {
        super.onMessageDeleted(cachedFeed, alertId);

        updateMessagesCount();
    }

    @Override
    public void onMessageDeletionResult(@NonNull LiveFeed liveFeed, @NonNull Set<String> ids, @NonNull Set<String> failedIds) {
        super.onMessageDeletionResult(liveFeed, ids, failedIds);

        updateMessagesCount();
    }

    /**
     * The text uses the adapter's count, or 0 with no adapter. For example, 3 selects the plural
     * form of numberOfAlerts and fills in 3. Nothing happens when the list is not a ListView,
     * because loadMoreView is then null.
     */
    private void updateMessagesCount() {
        if (loadMoreView != null) {
            int count = 0;
            final BaseAlertsListAdapter adp = getListAdapter();
            if (adp != null) count = adp.getCount();

            loadMoreView.setText(getResources().getQuantityString(R.plurals.numberOfAlerts, count, count));
        }
    }

    @Override
    protected void onGroupsLoaded(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        super.onGroupsLoaded(orgAlertGroup, alertGroups);

        final HashMap<String, String> names = new HashMap<>();
        for (Group group : alertGroups) {
            names.put(group.getId(), group.getDisplayName());
        }
        // The org group is added last, so its localized label replaces any entry with the same id
        // from alertGroups.
        names.put(orgAlertGroup.getId(), getString(R.string.fragment_alert_groups_list_org_alert_group_name));

        final CardAlertsListAdapter adp = (CardAlertsListAdapter) getListAdapter();

        if (adp != null) {
            adp.setAlertGroupNames(names);

            final Session current = Session.getCurrent();
            final String myId = current.getUserId();
            // The role match ignores case, so "Staff" counts too.
            final boolean staff = StringUtils.equalsIgnoreCase(current.getRole(), "staff");
            // Deletion is allowed per group for staff, or for a user whose id is in that group's
            // admin ids. For example, a non-staff user listed only as admin of group A may delete
            // in A alone.
            adp.setDeletionAllowed(orgAlertGroup.getId(), staff || orgAlertGroup.getAdminIds().contains(myId));
            for (Group group : alertGroups) {
                adp.setDeletionAllowed(group.getId(), staff || group.getAdminIds().contains(myId));
            }
        } else {
            // Only the names are parked; createListAdapter applies them later.
            alertGroupNames = names;
        }
    }

    @Override
    protected void onGroupsFailedToLoad(Exception exc) {
        super.onGroupsFailedToLoad(exc);

        final CardAlertsListAdapter adp = (CardAlertsListAdapter) getListAdapter();
        // On failure, every deletion right granted earlier is withdrawn.
        if (adp != null) adp.clearDeletionAllowed();
    }

    private void showAttachment(Attachment attachment) {
        // A null attachment, a null descriptor and a blank file name all give the same
        // missing-file error.
        if (attachment == null) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_media_file_missing);
            return;
        }

        final MediaDescriptor desc = attachment.getMediaDescriptor();
        if (desc == null) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_media_file_missing);
            return;
        }

        final String filename = desc.getName();
        if (StringUtils.isBlank(filename)) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_media_file_missing);
            return;
        }

        // Only one download is tracked: a click while one is pending is logged and ignored.
        if (downloadingAttachmentName != null) {
            TokKnoxLog.i(TAG,
                "Another download of attachment %s is in progress. Ignored preview click of media file %s",
                downloadingAttachmentName,
                filename);
            return;
        }

        final String mediaType = attachment.getType();
        final File cachedCopy = attSource.getCacheCopy(filename, mediaType);
        // A cached copy opens at once and leaves the download state untouched.
        if (cachedCopy != null) {

            displayAttachment(getActivity(), Uri.fromFile(cachedCopy), mediaType);

        } else {

            // The name and type are set before the request so the listener's name check can match
            // the result.
            downloadingMediaType = mediaType;
            downloadingAttachmentName = filename;
            downloadInProgress = true;

            attSource.download(filename, mediaType);

            Toast.makeText(getActivity(), R.string.progress_msg_download_attachment, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean displayAttachment(@NonNull Activity activity, @NonNull Uri fileUri, @NonNull String mediaType) {
        boolean displayed = false;

        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            viewIntent.setDataAndType(fileUri, "image/*");
        } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            viewIntent.setDataAndType(fileUri, "video/*");
        } else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
            viewIntent.setDataAndType(fileUri, "audio/*");
        } else {
            ProgressUtils.showError(activity, R.string.error_msg_view_attachment_app_not_found);
            return displayed;
        }

        // The handlers are checked first because startActivity throws ActivityNotFoundException
        // when no app can handle the intent.
        final List appsInfo = activity.getPackageManager().queryIntentActivities(viewIntent, 0);
        if (appsInfo.size() > 0) {
            activity.startActivity(viewIntent);
            displayed = true;
        } else {
            ProgressUtils.showError(activity, R.string.error_msg_view_attachment_app_not_found);
        }

        return displayed;
    }

}
