/*
 * Provides the base for list fragments that show users of one role, given in the arguments. Data
 * comes from the host activity through the DataSource interface, and selections go back through
 * OnUserSelectedListener. The activity must implement both, because onAttach casts it to each. An
 * observer registered on the data source's Observable in onAttach calls the subclass's
 * onDataSourceUpdated on each notification, and onDetach removes it. Subclasses supply the adapter
 * and react to updates; long-press selection is enabled only when the arguments allow multiple
 * selections.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseUsersListFragment extends ListFragment {

    protected static final String ARGS_KEY_ALLOW_MULTI_SEL = "ArgsKey.allowMultiSel";

    protected static final String ARGS_KEY_ROLE = "ArgsKey.role";

    private DataSource dataSource;

    private java.util.Observer dataSourceObserver;

    private String role;

    private boolean allowMultipleSelections;

    private OnUserSelectedListener onUserSelectedListener;

    // ====================================================================================================
    // Life cycle methods

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        dataSourceObserver = new java.util.Observer() {

            @Override
            public void update(Observable observable, Object data) {
                onDataSourceUpdated();
            }

        };

        dataSource = (DataSource) activity;
        // Registered here and removed in onDetach, so the activity's Observable holds no reference
        // to a detached fragment.
        dataSource.getObservable().addObserver(dataSourceObserver);

        onUserSelectedListener = (OnUserSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        onUserSelectedListener = null;

        // The observer is removed before the fields are nulled, since deleteObserver needs the
        // same instance that was added.
        dataSource.getObservable().deleteObserver(dataSourceObserver);
        dataSource = null;
        dataSourceObserver = null;

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            role = args.getString(ARGS_KEY_ROLE);
            allowMultipleSelections = args.getBoolean(ARGS_KEY_ALLOW_MULTI_SEL, false);
        }

        // The role is mandatory; a missing argument bundle or key fails here at creation.
        if (role == null) {
            throw new IllegalArgumentException("Missing role of users from fragment arguments or saved instance state");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check keeps an existing adapter rather than replacing it when this method and
        // onActivityCreated both run.
        if (getListAdapter() == null) {
            setListAdapter(createAdapter());
        }

        if (allowMultipleSelections) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    // A long press is routed to the normal click handler, and returning true
                    // consumes it so no plain click follows.
                    onListItemClick((ListView) parent, v, position, id);
                    return true;
                }

            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getListAdapter() == null) {
            setListAdapter(createAdapter());
        }
    }

    protected String getRole() {
        return role;
    }

    protected boolean isAllowMultipleSelections() {
        return allowMultipleSelections;
    }

    protected DataSource getDataSource() {
        return dataSource;
    }

    protected void notifyUserSelected(@NonNull User u) {
        onUserSelectedListener.onUserSelected(this, u);
    }

    // ====================================================================================================
    // Overridden and Internal methods

    protected abstract ListAdapter createAdapter();

    /**
     * Called on every notification from the data source's Observable while this fragment is
     * attached.
     */
    protected abstract void onDataSourceUpdated();

    // ====================================================================================================
    // Listeners

    public interface OnUserSelectedListener {

        void onUserSelected(BaseUsersListFragment fragment, User u);

    }

    // ====================================================================================================
    // Data source

    public interface DataSource {

        Observable getObservable();

        /**
         * Called with the role taken from this fragment's arguments.
         */
        UsersList getContacts(String role);

        /**
         * Lets the list show selection state kept by the host activity.
         */
        boolean isUserSelected(User u);

        String getLocalizedRoleLabel(String role);

    }

}
