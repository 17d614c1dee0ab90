package com.valrenex.firsttouch.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.firsttouch.alerts.widget.BaseAlertGroupsListAdapter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Display a list of alert groups in a {@link AbsListView}. The alert groups are cached and loaded asynchronously.
 *
 * Subclasses choose whether the underlying element is a list or a grid simply by using the appropriate android:id
 * value in their layout. Subclasses must also implement {@link #createAlertGroups()} and {@link #createListAdapter()}.
 *
 */
public abstract class BaseAlertGroupsListFragment extends Fragment implements BaseAlertGroupsListAdapter.GroupActionListener {

    public interface Listener {
        /**
         * The edit button was clicked for g.
         *
         * @param frag
         *      the fragment that generated this callback.
         * @param g
         *      the alert group that was selected.
         */
        void onEditGroup(@NonNull final BaseAlertGroupsListFragment frag, @NonNull final Group g);

        /**
         * An alert group was selected for g.
         *
         * @param frag
         *      the fragment that generated this callback.
         * @param g
         *      the alert group that was selected.
         * @param isOrgAlertGroup
         *      true if g is the organization's alert group; false if g is a custom (user generated) group.
         */
        void onGroupSelected(@NonNull final BaseAlertGroupsListFragment frag, @NonNull final Group g, boolean isOrgAlertGroup);
    }

    private Listener listener;
    private BaseAlertGroupsListAdapter listAdapter;
    private boolean cacheLoaded;
    private AlertGroups.Listener alertGroupsListener;
    private AbsListView listView;
    private AlertGroups alertGroups;

    /** @return the AlertGroups instance used by this fragment. */
    public AlertGroups getAlertGroups() {
        return alertGroups;
    }

    /** @return the list adapter associated with this fragment; can be null. */
    protected BaseAlertGroupsListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity has to implement Listener; otherwise this cast throws
        // ClassCastException on attach.
        listener = (Listener)activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertGroupsListener = new AlertGroups.SimpleListener() {
            @Override
            public void onGroupsLoaded(@NonNull AlertGroups source, @NonNull String orgId, @NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
                // Events for any other organization are dropped, so a result for a previous
                // session's org never reaches the list.
                if (StringUtils.equals(orgId, Session.getCurrent().getOrgId())) BaseAlertGroupsListFragment.this.onGroupsLoaded(orgAlertGroup, alertGroups);
            }

            @Override
            public void onGroupsFailedToLoad(@NonNull AlertGroups source, @NonNull String orgId, Exception e) {
                if (StringUtils.equals(orgId, Session.getCurrent().getOrgId())) BaseAlertGroupsListFragment.this.onGroupsFailedToLoad(e);
            }

            @Override
            public void onGroupsNotFoundInCache(@NonNull AlertGroups source, @NonNull String orgId) {
                if (StringUtils.equals(orgId, Session.getCurrent().getOrgId())) BaseAlertGroupsListFragment.this.onGroupsNotFoundInCache();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (AbsListView) view.findViewById(android.R.id.list);
        if (listAdapter != null) listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Group g = (Group) listAdapter.getItem(position);
                Group orgAlertGroup = listAdapter.getOrgAlertGroup();
                // The org group is recognised by reference, so the adapter's getItem has to return
                // the same object as getOrgAlertGroup.
                listener.onGroupSelected(BaseAlertGroupsListFragment.this, g, g == orgAlertGroup);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The AlertGroups instance is created here rather than in onCreate; onStart needs it, and
        // onStart always runs later.
        alertGroups = createAlertGroups();
    }

    @Override
    public void onStart() {
        super.onStart();

        alertGroups.addListener(alertGroupsListener);

        /* The cache is only tried as long as it hasn't been loaded yet. */
        alertGroups.loadGroups(!cacheLoaded);
    }

    @Override
    public void onStop() {
        alertGroups.removeListener(alertGroupsListener);

        super.onStop();
    }

    /**
     * The organization's alert group and other groups have been retrieved from either the cache or the server.
     *
     * @param orgAlertGroup
     *      the organization's alert group.
     * @param alertGroups
     *      a {@link List} of alert groups.
     */
    protected void onGroupsLoaded(@NonNull final Group orgAlertGroup, @NonNull final List<Group> alertGroups) {

        // The adapter is created lazily on the first load, so getListAdapter returns null until
        // groups arrive.
        if (listAdapter == null) {
            listAdapter = createListAdapter();
            listAdapter.setGroupActionListener(this);
            listView.setAdapter(listAdapter);
        }

        listAdapter.setAlertGroups(orgAlertGroup, alertGroups);

        // After the first cached result, one server load follows to sync; server results then
        // leave cacheLoaded as it is and trigger no further load.
        if (!cacheLoaded) {
            cacheLoaded = true;
            /* Now we load the server copy to sync up. */
            this.alertGroups.loadGroups(false);
        }
    }

    /**
     * The event "the group couldn't be found in the cache" has occurred. We proceed to retrieve the group from the server.
     */
    protected void onGroupsNotFoundInCache() {
        // Setting the flag before the reload makes a later failure show an error instead of
        // retrying again.
        cacheLoaded = true;
        alertGroups.loadGroups(false);
    }

    /**
     * An error occurred when trying to load the organization's alert group and other groups from either the cache or the server.
     *
     * @param e
     *      the exception that triggered this failure event; can be null.
     */
    protected void onGroupsFailedToLoad(final Exception e) {
        // A failure before any load has finished is counted as a cache failure and retried once
        // against the server; any later failure shows an error.
        if (!cacheLoaded) {
            /* Try again by retrieving the server copy. */
            cacheLoaded = true;
            alertGroups.loadGroups(false);
        } else {
            /* We just couldn't retrieve the server copy. */
            ProgressUtils.showError(getActivity(), R.string.error_msg_load_alert_groups);
        }
    }

    @Override
    public void onEdit(@NonNull BaseAlertGroupsListAdapter adapter, @NonNull Group group) {
        listener.onEditGroup(this, group);
    }

    public void onNewGroupCreated(@NonNull final Group g) {
        if (listAdapter != null) listAdapter.onNewGroupCreated(g);
        /*
         * The cache has the latest version of the data so we don't have to retrieve it from the server. Otherwise, the information
         * may be stale.
         */
        cacheLoaded = true;
    }

    /**
     * @return
     *      the non-null {@link AlertGroups} instance for this fragment.
     */
    @NonNull
    protected abstract AlertGroups createAlertGroups();

    /**
     * @return
     *      a {@link BaseAlertGroupsListAdapter} instance.
     */
    @NonNull
    protected abstract BaseAlertGroupsListAdapter createListAdapter();
}
