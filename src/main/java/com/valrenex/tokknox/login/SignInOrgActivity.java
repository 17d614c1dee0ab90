/*
 * Shows the organizations the signed-in user belongs to and signs the user into the one they tap.
 * A refresh asks the org API for the user's organizations. Results and failures come back as
 * events on the user and org event sources, and update() routes them to handlers while the
 * activity is started. Loaded organizations go into a SortedList that drives a RecyclerView
 * adapter with one header row before the entries and one footer row after them showing the count.
 * Tapping an entry starts a sign-in request whose id is kept, so only the matching success or
 * error event stores the new session and starts the configured home activity.
 */
package com.valrenex.tokknox.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.notification.NotificationFormatter;
import com.valrenex.tokknox.users.model.OrgApi;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.model.event.LoadOrganizationsErrorEvent;
import com.valrenex.tokknox.users.model.event.OrganizationSignInErrorEvent;
import com.valrenex.tokknox.users.model.event.OrganizationSignedInEvent;
import com.valrenex.tokknox.users.model.event.OrganizationsLoadedEvent;
import com.valrenex.tokknox.utils.ErrorUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers as an Observer on both API event sources in onStart and unregisters in onStop, so the
 * event handlers below only run between those two callbacks.
 */
public class SignInOrgActivity extends TokKnoxInjectedActivity implements Observer {
    /**
     * Intent extra read by onBackPressed; when it is absent it counts as true, so Back sends the
     * whole task to the background rather than closing this screen.
     */
    public static final String INTENT_KEY_BACK_BUTTON_MOVE_TASK_TO_BACKGROUND =
            "IntentKey.backButtonMoveTaskToBackground";

    private static final String TAG = "SignIn";

    /**
     * Bundle key under which the pending sign-in request id survives recreation of the activity.
     */
    private static final String STATE_KEY_REQUEST_ID = "StateKey.reqId";

    @Inject private UserApi userApi;
    @Inject private OrgApi orgApi;
    /**
     * Id returned by userApi.signInOrganization for the sign-in in flight, or null when none is
     * pending; both sign-in handlers ignore events whose request id differs and clear this once
     * the matching event arrives.
     */
    private Parcelable requestId;

    private ViewSwitcher viewSwitcher;
    private RecyclerView recyclerView;
    private OrgsAdapter adapter;
    private SortedList<OrgListItem> orgListItems;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from a refresh request until its loaded or error event is handled; refresh() does
     * nothing while it is set, so repeated pulls or menu taps send only one request.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_org);
        setUpAppBar(R.id.appBar);

        // Restores the pending request id so a sign-in result that arrives after a rotation still
        // matches.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Observers are added before the first refresh below so the load result can reach
        // update().
        orgApi.getEventsSource().addObserver(SignInOrgActivity.this);
        userApi.getEventsSource().addObserver(SignInOrgActivity.this);

        // The sorted list exists only after a first successful load, so this fetches on the first
        // start and after a recreation but not on each return from the background; later reloads
        // come from a swipe, the menu or the retry action.
        if (orgListItems == null) {
            refresh();
        }
    }

    @Override
    protected void onStop() {
        userApi.getEventsSource().deleteObserver(SignInOrgActivity.this);
        orgApi.getEventsSource().deleteObserver(SignInOrgActivity.this);

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored when no sign-in is pending, so a restored activity reads null from the
        // bundle.
        if (requestId != null) {
            outState.putParcelable(STATE_KEY_REQUEST_ID, requestId);
        }
    }

    @Override
    public void onBackPressed() {
        final Intent intent = getIntent();

        // With no extra the default true applies, e.g. a plain launch intent moves the task back
        // instead of returning to the previous activity.
        if (intent.getBooleanExtra(INTENT_KEY_BACK_BUTTON_MOVE_TASK_TO_BACKGROUND, true)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_sign_in_org, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_refresh == item.getItemId()) {
            refresh();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------
    // Refresh
    //-------------------------------------------------------------

    private void refresh() {
        // Guarded by the loading flag; setLoading also shows the swipe spinner, so a
        // menu-triggered refresh shows the same indicator as a pull.
        if (!loading) {
            final Session session = Session.getCurrent();

            // A refresh needs a signed-in user; with no current session it fails at once with an
            // exception instead of sending a request.
            if (session == null) {
                throw new UnsupportedOperationException("Session is missing");
            }

            // The request is asynchronous; its result is matched later by comparing the username
            // carried in the event's request id with the current session's username.
            orgApi.getBelongingOrganizations(session.getUsername(), false);

            setLoading(true);
        }
    }

    /**
     * Keeps the flag and the swipe spinner in step; each path that ends a load calls this with
     * false.
     */
    private void setLoading(boolean value) {
        loading = value;
        swipeRefreshLayout.setRefreshing(value);
    }

    //-------------------------------------------------------------
    // Sign in organization
    //-------------------------------------------------------------

    private void signInOrganization(Session session, String orgId) {
        // The progress dialog stays up until the matching signed-in or sign-in error event
        // dismisses it.
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_sign_in_org);
        requestId = userApi.signInOrganization(session, orgId);
    }

    private void handleOrganizationSignedInEvent(OrganizationSignedInEvent event) {
        // Events for other requests, and events arriving while no request is pending, fail this
        // check and are ignored.
        if (event.getRequestId().equals(requestId)) {
            requestId = null;

            ProgressUtils.dismissProgressDialog(this);

            final Session session = event.getSession();

            // Stores the session for the chosen organization as the current one before leaving, so
            // the home screen starts with it.
            Session.setCurrent(this, session);
            recordAnalyticsEvent(
                "account", "signInOrSwitchToOrg",
                String.format("%s [%s]", session.getOrgName(), session.getOrgId())
            );

            startHomeActivity();
        }
    }

    private void handleOrganizationSignInErrorEvent(OrganizationSignInErrorEvent event) {
        if (event.getRequestId().equals(requestId)) {
            requestId = null;

            ProgressUtils.dismissProgressDialog(this);

            final Exception error = event.getError();

            // A null error, or one that ErrorUtils does not class as a network error, gets the
            // generic sign-in failure message.
            if (error != null && ErrorUtils.isNetworkError(error)) {
                ProgressUtils.showError(this, R.string.error_msg_no_network);
            } else {
                ProgressUtils.showError(this, R.string.error_msg_sign_in_failure);
            }
        }
    }

    private void startHomeActivity() {
        final Intent intent = ActivityLauncher.createActivityIntentFromResourceString(
            this, R.string.appconfig_home_activity_class
        );

        if (intent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing home activity in the task and drops the
            // activities above it; this screen then finishes so Back does not return here. If the
            // configured class cannot be resolved, only an error is logged and the user stays on
            // this screen.
            startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else {
            TokKnoxLog.e(TAG, "Class specified in field \"appconfig_home_activity_class\" not found!");
        }
    }

    //-------------------------------------------------------------
    // Event handlers
    //-------------------------------------------------------------

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other Observable, null payloads and event types not listed here
        // are ignored.
        if (observable == userApi.getEventsSource() || observable == orgApi.getEventsSource()) {
            if (data != null) {
                if (data instanceof OrganizationSignedInEvent) {
                    handleOrganizationSignedInEvent((OrganizationSignedInEvent)data);
                } else if (data instanceof OrganizationSignInErrorEvent) {
                    handleOrganizationSignInErrorEvent((OrganizationSignInErrorEvent)data);
                } else if (data instanceof OrganizationsLoadedEvent) {
                    handleOrganizationsLoadedEvent((OrganizationsLoadedEvent)data);
                } else if (data instanceof LoadOrganizationsErrorEvent) {
                    handleLoadOrganizationsErrorEvent((LoadOrganizationsErrorEvent)data);
                }
            }
        }
    }

    private void handleOrganizationsLoadedEvent(OrganizationsLoadedEvent event) {
        final Session session = Session.getCurrent();

        if (session == null) {
            throw new UnsupportedOperationException("Session is missing");
        }

        // Load results whose username differs from the current user, compared case-insensitively,
        // are dropped without touching the list or the loading state.
        if (StringUtils.equalsIgnoreCase(event.getRequestId().getUsername(), session.getUsername())) {
            // Only staff can get canManage; the role is compared case-insensitively against
            // "staff".
            final boolean isStaff = StringUtils.equalsIgnoreCase("staff", session.getRole());
            final String currentOrgId = session.getOrgId();
            final String adminUsername;

            if (isStaff) {
                final AdminSession adminSession = AdminSession.getCurrent();
                adminUsername = adminSession != null ? adminSession.getUsername() : null;
            } else {
                adminUsername = null;
            }

            // The adapter and its listener are created once, on the first successful load, and
            // reused for later loads.
            if (adapter == null) {
                final int highlightColor;
                final int normalColor;

                // From API 23 the theme-aware getColor overload is used; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    highlightColor = getResources().getColor(R.color.color_accent, getTheme());
                    normalColor = getResources().getColor(R.color.material_primary_text_light_theme, getTheme());
                } else {
                    highlightColor = getResources().getColor(R.color.color_accent);
                    normalColor = getResources().getColor(R.color.material_primary_text_light_theme);
                }

                adapter = new OrgsAdapter(highlightColor, normalColor);
                adapter.setListener(new OrgsAdapter.Listener() {
                    @Override
                    public void onSignInOrg(@NonNull OrgsAdapter adapter, int position, @NonNull OrgListItem item) {
                        // Reads the session at tap time rather than the one from the load, so the
                        // comparison uses whatever session is current now.
                        final Session currentSession = Session.getCurrent();
                        if (currentSession == null) {
                            throw new UnsupportedOperationException("Session is missing");
                        }

                        // Tapping the organization already signed in just closes this screen
                        // without a new request.
                        if (StringUtils.equals(item.orgId, currentSession.getOrgId())) {
                            TokKnoxLog.i(TAG, "Current org and selected org are the same: ID %s, name: %s. Skipped performing sign in again.",
                                    item.orgId, item.displayName);
                            finish();
                        } else {
                            signInOrganization(currentSession, item.orgId);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
            }

            if (orgListItems == null) {
                // The sorted list is built once and kept across later loads; each refresh clears
                // it and adds the loaded entries again. SortedList replaces an entry in place when it lands on an
                // equal sort position and areItemsTheSame holds; otherwise add inserts a new
                // entry.
                orgListItems = new SortedList<>(OrgListItem.class, new SortedListAdapterCallback<OrgListItem>(adapter) {
                    @Override
                    public void onInserted(int position, int count) {
                        // SortedList positions are shifted by one for the header row at adapter
                        // position 0; e.g. an insert at list position 0 becomes adapter position
                        // 1.
                        adapter.notifyItemRangeInserted(position + 1, count);
                        // The footer is the last adapter row and shows the count, so it is rebound
                        // after every insert or removal to show the new total.
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        adapter.notifyItemRangeRemoved(position + 1, count);
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        // Moves and changes keep the total, so the footer is not rebound in these
                        // two callbacks.
                        adapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        adapter.notifyItemRangeChanged(position + 1, count);
                    }

                    @Override
                    public int compare(OrgListItem item1, OrgListItem item2) {
                        return OrgListItem.COMPARATOR.compare(item1, item2);
                    }

                    @Override
                    public boolean areContentsTheSame(OrgListItem oldItem, OrgListItem newItem) {
                        // Decides whether a row with the same orgId needs rebinding; any
                        // difference in these fields triggers onChanged for that row.
                        return StringUtils.equals(oldItem.unreadCountText, newItem.unreadCountText)
                            && oldItem.isCurrentOrg == newItem.isCurrentOrg
                            && oldItem.canManage == newItem.canManage
                            && StringUtils.equals(oldItem.displayName, newItem.displayName)
                            && StringUtils.equals(oldItem.description, newItem.description);
                    }

                    @Override
                    public boolean areItemsTheSame(OrgListItem item1, OrgListItem item2) {
                        // Identity is the organization id alone, so two entries with equal names
                        // but different ids are separate rows.
                        return StringUtils.equals(item1.orgId, item2.orgId);
                    }
                });
                // The adapter reads from this same SortedList instance, so later clear and add
                // calls reach it through the callbacks above.
                adapter.setItems(orgListItems);
            }

            // Clearing first makes entries missing from the new result disappear; each removal and
            // each later add is reported through the callbacks.
            orgListItems.clear();
            for (Organization o : event.getOrganizations()) {
                final OrgListItem item = new OrgListItem();
                item.orgId = o.getId();
                item.displayName = o.getDisplayName();
                item.description = o.getDescription();
                // unreadCountText may be blank, in which case bind hides the unread badge.
                item.unreadCountText = NotificationFormatter.formatCount(o.getUnreadCount());
                item.isCurrentOrg = StringUtils.equals(o.getId(), currentOrgId);

                // Non-staff users keep canManage at its default false; staff with no admin session
                // get true for every entry; otherwise it is true only where an administrator's
                // email equals the admin username.
                if (isStaff) {
                    if (adminUsername != null) {
                        for (Organization.AdminInfo admin : o.getAdministrators()) {
                            if (StringUtils.equals(adminUsername, admin.email)) {
                                item.canManage = true;
                                break;
                            }
                        }
                    } else {
                        item.canManage = true;
                    }
                }

                orgListItems.add(item);
            }

            // Child 0 is shown until the first successful load; showNext switches to the list once
            // and later loads leave it as is.
            if (viewSwitcher.getDisplayedChild() == 0) {
                viewSwitcher.showNext();
            }

            setLoading(false);
        }
    }

    private void handleLoadOrganizationsErrorEvent(LoadOrganizationsErrorEvent event) {
        final Exception error = event.getError();

        // No request id is checked here, so any load error event ends the loading state. The Retry
        // action calls refresh, which sends a new request because setLoading(false) below has
        // already cleared the flag by the time it is tapped.
        ProgressUtils.showError(
            this,
            error != null && ErrorUtils.isNetworkError(error) ? R.string.error_msg_no_network : R.string.error_msg_load_belonging_orgs,
            R.string.action_retry,
            new ActionClickListener() {
                @Override
                public void onActionClicked(Snackbar snackbar) {
                    refresh();
                }
            }
        );

        setLoading(false);
    }

    //-------------------------------------------------------------
    // Nested classes
    //-------------------------------------------------------------

    private static class OrgsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemViewHolder.Listener {
        /**
         * Adapter rows are one header, then each SortedList entry, then one footer; entry rows are
         * bound from items at the adapter position minus one.
         */
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_HEADER = 1;
        private static final int VIEW_TYPE_FOOTER = 2;

        private final int highlightColor;
        private final int normalColor;
        private SortedList<OrgListItem> items;
        private Listener listener;

        public OrgsAdapter(int highlightColor, int normalColor) {
            this.highlightColor = highlightColor;
            this.normalColor = normalColor;
        }

        public void setItems(@NonNull SortedList<OrgListItem> items) {
            this.items = items;
        }

        public void setListener(Listener l) {
            listener = l;
        }

        @Override
        public int getItemCount() {
            // Before setItems the adapter still reports the header and footer, 2 rows in total;
            // with 3 entries it reports 5.
            return items != null ? items.size() + 2 : 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 entries: position 0 is the header, 1 to 3 are entries and 4 (size + 1) is the
            // footer.
            return position == 0 ? VIEW_TYPE_HEADER : items.size() + 1 == position ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder;

            switch (viewType) {
                case VIEW_TYPE_ITEM:
                    holder = new ItemViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sign_in_org, parent, false),
                        highlightColor,
                        normalColor,
                        this
                    );
                    break;

                case VIEW_TYPE_HEADER:
                    holder = new HeaderViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.material_list_padding, parent, false)
                    );
                    break;

                case VIEW_TYPE_FOOTER:
                    holder = new FooterViewHolder(
                        (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_sign_in_org, parent, false)
                    );
                    break;

                default:
                    throw new UnsupportedOperationException("Unknown view type " + viewType);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Entries are read at position - 1 to skip the header; the footer is given the current
            // entry count; the header needs no binding.
            final int viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_ITEM:
                    ((ItemViewHolder)holder).bind(items.get(position - 1));
                    break;

                case VIEW_TYPE_HEADER:
                    break;

                case VIEW_TYPE_FOOTER:
                    ((FooterViewHolder)holder).update(items.size());
                    break;

                default:
                    throw new UnsupportedOperationException("Unknown view type " + viewType);
            }
        }

        @Override
        public void onItemClicked(@NonNull ItemViewHolder holder, @NonNull View v, int adapterPosition) {
            if (listener != null) {
                // Converts back to a list index by removing the header offset before handing the
                // entry to the listener.
                listener.onSignInOrg(this, adapterPosition - 1, items.get(adapterPosition - 1));
            }
        }

        public interface Listener {
            void onSignInOrg(@NonNull OrgsAdapter adapter, int position, @NonNull OrgListItem item);
        }
    }

    /**
     * Row for one organization; the name colour marks the current organization, and the
     * description and unread badge are hidden when blank.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final int highlightColor;
        private final int normalColor;
        private Listener listener;
        private TextView orgName;
        private TextView orgDesc;
        private TextView unreadMsgCount;

        public ItemViewHolder(@NonNull View itemView, int highlightColor, int normalColor, Listener l) {
            super(itemView);
            this.highlightColor = highlightColor;
            this.normalColor = normalColor;
            listener = l;
            orgName = (TextView) itemView.findViewById(android.R.id.text1);
            orgDesc = (TextView) itemView.findViewById(android.R.id.text2);
            unreadMsgCount = (TextView) itemView.findViewById(R.id.unreadMsgCount);

            // The click reports getAdapterPosition at tap time, which follows later inserts and
            // moves, instead of a position captured at bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(ItemViewHolder.this, v, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * Every view is set on each bind, visibility included, because recycled holders keep state
         * from the entry they showed before.
         */
        public void bind(@NonNull OrgListItem item) {
            orgName.setText(item.displayName);
            orgName.setTextColor(item.isCurrentOrg ? highlightColor : normalColor);

            if (StringUtils.isNotBlank(item.description)) {
                orgDesc.setVisibility(View.VISIBLE);
                orgDesc.setText(item.description);
            } else {
                orgDesc.setVisibility(View.GONE);
            }

            if (StringUtils.isBlank(item.unreadCountText)) {
                unreadMsgCount.setVisibility(View.GONE);
            } else {
                unreadMsgCount.setVisibility(View.VISIBLE);
                unreadMsgCount.setText(item.unreadCountText);
            }
        }

        public interface Listener {
            void onItemClicked(@NonNull ItemViewHolder holder, @NonNull View view, int adapterPosition);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView footerView;

        public FooterViewHolder(@NonNull TextView footerView) {
            super(footerView);
            this.footerView = footerView;
        }

        /**
         * Uses a plural resource, so the text follows the quantity form of the count; a count of 1
         * and a count of 5 can use different strings.
         */
        public void update(int itemsCount) {
            footerView.setText(footerView.getResources().getQuantityString(R.plurals.numberOfTeams, itemsCount, itemsCount));
        }
    }

    /**
     * Holds the padding row at position 0; it has no data and binding it does nothing.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View headerView) {
            super(headerView);
        }
    }

    /**
     * Mutable row model filled once per load in handleOrganizationsLoadedEvent; orgId is its
     * identity for the SortedList.
     */
    private static class OrgListItem {
        public String orgId;
        public String displayName;
        public String description;
        public String unreadCountText;
        public boolean isCurrentOrg;
        public boolean canManage;

        /**
         * Orders by display name with String.compareTo, which is case-sensitive, so "Zeta" sorts
         * before "alpha"; null names and null items go after every named entry.
         */
        public static final Comparator<OrgListItem> COMPARATOR = new Comparator<OrgListItem>() {
            @Override
            public int compare(OrgListItem lhs, OrgListItem rhs) {
                final String lhsName = lhs != null ? lhs.displayName : null;
                final String rhsName = rhs != null ? rhs.displayName : null;

                // Example: "Alpha" against a null name gives -1, so Alpha comes first; two null
                // names compare equal.
                return lhsName != null && rhsName != null ? lhsName.compareTo(rhsName)
                    : lhsName != null ? -1
                    : rhsName != null ? 1
                    : 0;
            }
        };
    }
}
