/*
 * Loads the organization's users through a users source, splits them into one list per role, and
 * shows each list as a tab of a view pager, with a groups tab after them. The pages are built by
 * ContactsPagerAdapter and read their users back through the DataSource methods here, while taps
 * come back through onUserSelected and onGroupSelected. The selected user IDs live only in this
 * activity. Each change to them updates the contextual bar and notifies the observable that
 * getObservable hands out. Every list load runs setContacts, which rebuilds the role map and then
 * either creates the adapter or swaps its pages.
 */
package com.valrenex.gps.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.valrenex.firsttouch.contacts.group.list.GroupListFragment;
import com.valrenex.gps.R;
import com.valrenex.gps.users.model.GpsUserRole;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.contacts.IntentBuilder;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UserRole;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.utils.UsersComparator;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The organization's contacts: one page of users per role (staff, players, families, then any
 * other role found), and the groups on the last page.
 * <p>Intent extras (all optional): "FragArgKeys.ContactListShowGroups" (default true),
 * "FragArgKeys.ContactListEnableSelection", "FragArgKeys.ContactListExcludeMyself",
 * "FragArgKeys.ContactListOnlyRegisteredUsers" (default false) and
 * "FragArgKeys.ContactListSelectedContacts", the IDs of the users selected at the start. With
 * selection enabled, a tap selects or deselects a user and the contextual "done" returns
 * RESULT_OK with the selected users as a JSON UsersList under
 * "FragArgKeys.ContactListSelectedContacts"; otherwise a tap opens the user's or group's info.
 */
public class GpsContactListActivity extends TokKnoxInjectedActivity implements ViewPager.OnPageChangeListener,
        ActionMode.Callback, BaseUsersListFragment.DataSource, BaseUsersListFragment.OnUserSelectedListener,
        GroupListFragment.Listener {

    private static final String TAG = "ContactList";

    /**
     * The same key names the starting selection in the launching intent and the JSON result, so a
     * caller reads its answer under the key it passed.
     */
    private static final String EXTRA_SELECTED_CONTACTS = "FragArgKeys.ContactListSelectedContacts";

    private static final String STATE_KEY_SELECTED_IDS = "StateKey.selectedIds";

    /** Request codes of the user and group info screens; subclasses use other codes. */
    private static final int REQ_CODE_USER_INFO = 1;
    private static final int REQ_CODE_GROUP_INFO = 2;

    /** Roles shown first and in this order; other roles follow in the order they are found. */
    private static final String[] ROLE_ORDER = {UserRole.STAFF, UserRole.PLAYER, UserRole.FAMILY};

    private boolean showGroups;
    private boolean enableSelection;
    private boolean excludeMyself;
    private boolean onlyRegisteredUsers;

    /**
     * A set, so tapping never counts a user twice in the bar's number; its insertion order is kept
     * but does not decide the result order.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    /**
     * Anything observing getObservable is told after every change of the selection.
     */
    private final ContactsObservable observable = new ContactsObservable();

    /** Users by role, in page order. */
    private final Map<String, UsersList> contacts = new LinkedHashMap<>();

    private SpiceUsersSource usersSource;
    /**
     * Kept in a field so onStop removes the same instance that onStart added.
     */
    private UsersSource.UsersSourceListener usersSourceListener;

    private ViewPager pager;
    private TabLayout tabs;
    private ContactsPagerAdapter pagerAdapter;
    /**
     * Set only while the contextual bar is showing; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list);
        setUpAppBar(R.id.appBar);

        Intent intent = getIntent();
        showGroups = intent.getBooleanExtra("FragArgKeys.ContactListShowGroups", true);
        enableSelection = intent.getBooleanExtra("FragArgKeys.ContactListEnableSelection", false);
        excludeMyself = intent.getBooleanExtra("FragArgKeys.ContactListExcludeMyself", false);
        onlyRegisteredUsers = intent.getBooleanExtra("FragArgKeys.ContactListOnlyRegisteredUsers", false);

        // Saved state takes precedence over the intent extra, so a selection changed before
        // recreation is not replaced by the starting one.
        List<String> ids = savedInstanceState != null ? savedInstanceState.getStringArrayList(STATE_KEY_SELECTED_IDS)
                : intent.getStringArrayListExtra(EXTRA_SELECTED_CONTACTS);
        if (ids != null) {
            selectedIds.addAll(ids);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        tabs = (TabLayout) findViewById(R.id.tabs);

        usersSource = new SpiceUsersSource(this);
        // Every loaded list, whether cached or from the server, goes through setContacts, so each
        // one rebuilds all pages.
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(UsersSource source, UsersList users) {
                setContacts(users);
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_KEY_SELECTED_IDS, new ArrayList<>(selectedIds));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added before load is called, so the loaded list reaches setContacts.
        usersSource.addListener(usersSourceListener);
        usersSource.start();
        // A cached list, if any, shows at once; the server's list follows and replaces it.
        if (pagerAdapter == null) {
            usersSource.load(false);
        }
    }

    @Override
    protected void onStop() {
        // With the source stopped and the listener removed, no setContacts call arrives while the
        // activity is stopped.
        usersSource.stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_USER_INFO == requestCode) {
            // A removed user or a cleared newcomer mark changes the list, so it is loaded again.
            if (com.valrenex.tokknox.contacts.ui.ActivityResult.USER_DELETED == resultCode
                    || com.valrenex.tokknox.contacts.ui.ActivityResult.NEWCOMER_STATUS_CLEARED == resultCode) {
                usersSource.load(false);
            }
        } else if (REQ_CODE_GROUP_INFO == requestCode) {
            // A group left, deleted or edited changes the groups page.
            if (RESULT_CANCELED != resultCode) {
                // instanceof is false for null, so any null entry in the fragment list is skipped.
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof GroupListFragment) {
                        ((GroupListFragment) f).refresh();
                    }
                }
            }
        } else {
            // Codes other than the two handled here are passed on untouched.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Sorts the users into role pages and shows them; every page is built again. */
    private void setContacts(@NonNull UsersList users) {
        String myId = Session.getCurrent().getUserId();
        List<User> sorted = new ArrayList<>(users);
        // Sorting before grouping leaves each role list in comparator order, because users are
        // appended to their lists in the sorted order.
        Collections.sort(sorted, UsersComparator.get(this));

        // ROLE_ORDER roles are put in first, so the LinkedHashMap's iteration, and with it the
        // page order, starts with them even if their users come late in the sorted list.
        contacts.clear();
        for (String role : ROLE_ORDER) {
            contacts.put(role, new UsersList());
        }
        for (User u : sorted) {
            // Filtered users never enter a list, so they are not counted in titles and cannot
            // appear in a result.
            if ((excludeMyself && StringUtils.equals(myId, u.getUserId()))
                    || (onlyRegisteredUsers && !u.isRegistered())) {
                continue;
            }
            // Roles are matched in lower case, and a null role becomes the empty string, which
            // gets its own page like any unlisted role. For example, users with roles "Coach" and
            // "coach" share one page keyed "coach".
            String role = StringUtils.defaultString(StringUtils.lowerCase(u.getRole()));
            UsersList list = contacts.get(role);
            if (list == null) {
                list = new UsersList();
                contacts.put(role, list);
            }
            list.add(u);
        }
        // Roles without users get no page.
        for (String role : new ArrayList<>(contacts.keySet())) {
            // The loop runs over a copy of the keys because removing from the map while iterating
            // its own key view would throw ConcurrentModificationException.
            if (contacts.get(role).isEmpty()) {
                contacts.remove(role);
            }
        }

        List<String> roles = new ArrayList<>(contacts.keySet());
        // titles.get(i) names page i; the one extra slot is for the groups title.
        List<String> titles = new ArrayList<>(roles.size() + 1);
        int category = Session.getCurrent().getOrganizationCategory();
        for (String role : roles) {
            // Each label is made with the page's user count, for example 3 for a page holding
            // three users.
            titles.add(GpsUserRole.getDefaultLabel(this, role, null, category, contacts.get(role).size()));
        }
        if (showGroups) {
            titles.add(getString(R.string.activity_contact_list_groups_tab));
        }

        // The first load creates the adapter and ties the tabs to the pager. Later loads keep the
        // adapter, swap its page lists and rebuild the tabs from it.
        if (pagerAdapter == null) {
            pagerAdapter = new ContactsPagerAdapter(getSupportFragmentManager(), roles, titles,
                    showGroups, enableSelection);
            pager.setAdapter(pagerAdapter);
            tabs.setupWithViewPager(pager);
            onPageSelected(pager.getCurrentItem());
        } else {
            pagerAdapter.setPages(roles, titles);
            tabs.setTabsFromPagerAdapter(pagerAdapter);
        }
        // Runs on every load, so a selection from the intent or saved state gets its bar once the
        // first list is shown.
        updateActionMode();
    }

    protected boolean isShowGroups() {
        return showGroups;
    }

    /**
     * For subclasses; null until the first list has loaded.
     */
    protected PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    // ====================================================================================================
    // DataSource and OnUserSelectedListener

    @Override
    public Observable getObservable() {
        return observable;
    }

    @Override
    public UsersList getContacts(String role) {
        // A role without a page, or any call before the first load, gets a new empty list rather
        // than null.
        UsersList list = contacts.get(role);
        return list != null ? list : new UsersList(0);
    }

    @Override
    public boolean isUserSelected(User u) {
        return selectedIds.contains(u.getUserId());
    }

    @Override
    public String getLocalizedRoleLabel(String role) {
        return GpsUserRole.createDefaultRoleLabel(this, role, null,
                Session.getCurrent().getOrganizationCategory()).getText();
    }

    @Override
    public void onUserSelected(BaseUsersListFragment fragment, User u) {
        if (enableSelection) {
            // remove reports whether the ID was present, so one call both deselects and detects a
            // new selection. Tapping the same user twice leaves the set as it was.
            if (!selectedIds.remove(u.getUserId())) {
                selectedIds.add(u.getUserId());
            }
            updateActionMode();
            observable.notifyChanged();
        } else {
            // The info screen's class is read from a string resource at run time. A name that does
            // not resolve only logs and opens nothing.
            String clazzName = getString(R.string.appconfig_contacts_user_info_activity_class);
            try {
                Intent intent = new Intent(this, Class.forName(clazzName))
                        .putExtra("FragArgKeys.UserId", u.getUserId());
                startActivityForResult(intent, REQ_CODE_USER_INFO);
            } catch (ClassNotFoundException e) {
                TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_contacts_user_info_activity_class\" not found!",
                        clazzName);
            }
        }
    }

    // ====================================================================================================
    // GroupListFragment.Listener

    @Override
    public void onGroupSelected(@NonNull GroupListFragment fragment, @NonNull String groupId, @Nullable String groupName) {
        // With selection enabled, a group tap does nothing.
        if (!enableSelection) {
            startActivityForResult(new IntentBuilder(this).createGroupInfoIntent(groupId), REQ_CODE_GROUP_INFO);
        }
    }

    @Override
    public void onRefreshStarted(@NonNull GroupListFragment fragment) {
    }

    @Override
    public void onRefreshCompleted(@NonNull GroupListFragment fragment) {
    }

    // ====================================================================================================
    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // ====================================================================================================
    // Selection: a contextual bar shows the number of selected users while any is selected

    private void updateActionMode() {
        // Without selection the bar never starts.
        if (!enableSelection) {
            return;
        }
        if (selectedIds.isEmpty()) {
            if (actionMode != null) {
                // finish leads to onDestroyActionMode, which clears actionMode; because the set is
                // already empty, it notifies nobody.
                actionMode.finish();
            }
        } else if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        } else {
            // invalidate reruns onPrepareActionMode, which rewrites the count in the title.
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The count is passed twice: once to pick the plural form and once to fill in the number.
        mode.setTitle(getResources().getQuantityString(R.plurals.numberOfPeople, selectedIds.size(),
                selectedIds.size()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        if (R.id.action_done == item.getItemId()) {
            // The result follows page order, and within a page the sorted order, not the order of
            // selection. A selected ID with no loaded user, for example one passed in but filtered
            // out, is left out.
            UsersList selected = new UsersList();
            for (UsersList users : contacts.values()) {
                for (User u : users) {
                    if (selectedIds.contains(u.getUserId())) {
                        selected.add(u);
                    }
                }
            }
            // The list is sent as a JSON string so it fits in a single intent extra.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_CONTACTS,
                    GsonFactory.obtain().toJson(selected)));
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared so the next selection makes updateActionMode start a new bar.
        actionMode = null;
        // Closing the bar without "done" drops the selection.
        if (!isFinishing() && !selectedIds.isEmpty()) {
            // isFinishing is true after done, so the chosen selection is not cleared or redrawn
            // while the activity closes.
            selectedIds.clear();
            observable.notifyChanged();
        }
    }

    // ====================================================================================================

    private static class ContactsObservable extends Observable {
        /**
         * setChanged is needed because notifyObservers does nothing unless the observable is
         * marked changed.
         */
        void notifyChanged() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * One page per role, then the groups page. Every page is built again when the pages change,
     * because a user list page keeps the list it was built with.
     */
    private static class ContactsPagerAdapter extends FragmentStatePagerAdapter {
        private final boolean showGroups;
        private final boolean allowMultipleSelections;
        private List<String> roles;
        private List<String> titles;
        /** Positions whose saved page state was kept for a page that stood there before the pages changed. */
        private final Set<Integer> staleStates = new HashSet<>();
        /**
         * True only while notifyDataSetChanged runs inside setPages, when the pager destroys the
         * old pages.
         */
        private boolean changingPages;

        ContactsPagerAdapter(FragmentManager fm, List<String> roles, List<String> titles,
                             boolean showGroups, boolean allowMultipleSelections) {
            super(fm);
            this.roles = roles;
            this.titles = titles;
            this.showGroups = showGroups;
            this.allowMultipleSelections = allowMultipleSelections;
        }

        void setPages(List<String> roles, List<String> titles) {
            // getCount still uses the old lists here, so every position that held a page is
            // marked.
            for (int i = 0; i < getCount(); i++) {
                staleStates.add(i);
            }
            this.roles = roles;
            this.titles = titles;
            changingPages = true;
            // Because getItemPosition returns POSITION_NONE, the pager destroys every page and
            // asks getItem for new ones.
            notifyDataSetChanged();
            changingPages = false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            // Without this, a new page would get the state saved for the page that stood at this
            // position before, such as another role's list. An already added fragment is an
            // existing page and is left alone.
            if (!page.isAdded() && staleStates.contains(position)) {
                page.setInitialSavedState(null);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Pages destroyed during setPages save the old page's state, so their mark stays. A
            // page destroyed later saves state for its current content, which may then be
            // restored.
            if (!changingPages) {
                staleStates.remove(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // With roles [staff, player] and groups shown, positions 0 and 1 are user pages and
            // position 2 is the groups page.
            return position < roles.size()
                    ? UsersListFragment.newInstance(roles.get(position), allowMultipleSelections)
                    : new GroupListFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so a user list is never kept under a role that has
            // moved to another position.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return roles.size() + (showGroups ? 1 : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
