/*
 * Shows the users of one role in a padded ListView, with a UserAdapter built over the base
 * fragment's data source and each tapped user passed on through notifyUserSelected. newInstance
 * stores the role and the multi-selection flag in the arguments bundle. onViewCreated sets up the
 * list before handing over to the base class. The padding header shifts every row down by one, so
 * click positions are corrected before the adapter is asked for a user.
 */
package com.valrenex.gps.contacts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.gps.contacts.widget.UserAdapter;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.ThumbnailUtils;

public class UsersListFragment extends BaseUsersListFragment {

    /**
     * Built once in onCreate and attached to each new list view; with these flags the image loader
     * pauses only while the list is flung, not during ordinary scrolling.
     */
    private PauseOnScrollListener pauseOnScrollListener;

    /**
     * Creates an instance of this fragment.
     * @param role The type of users to display.
     * @param allowMultipleSelections Indicates whether the user can select multiple items from the list.
     * @return The fragment.
     */
    public static UsersListFragment newInstance(@NonNull String role, boolean allowMultipleSelections) {
        Bundle args = new Bundle();
        args.putString("ArgsKey.role", role);
        args.putBoolean("ArgsKey.allowMultiSel", allowMultipleSelections);
        UsersListFragment frag = new UsersListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pauseOnScrollListener =
                new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // The count checks mean a repeat call on the same ListView adds at most one padding header
        // and one footer. Passing false as the last argument makes them unselectable, so they
        // never produce clicks.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(getActivity().getLayoutInflater()
                    .inflate(R.layout.material_list_padding, listView, false), null, false);
        }
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(getActivity().getLayoutInflater()
                    .inflate(R.layout.material_list_padding, listView, false), null, false);
        }
        listView.setOnScrollListener(pauseOnScrollListener);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected ListAdapter createAdapter() {
        // The adapter reads this role's contacts from the data source; the string is shown on rows
        // of users who have not registered.
        return new UserAdapter(getDataSource(), getRole(),
                getString(R.string.activity_contact_list_user_not_registered), isAllowMultipleSelections());
    }

    @Override
    protected void onDataSourceUpdated() {
        ((UserAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        UserAdapter adp = (UserAdapter) getListAdapter();
        // Adapter positions exclude the header. With one padding header, a tap on the first user
        // arrives as position 1 and becomes 0.
        position -= listView.getHeaderViewsCount();
        notifyUserSelected((User) adp.getItem(position));
        // Rows read selection state from the data source on every bind, so a redraw is enough to
        // move the selection indicators.
        if (isAllowMultipleSelections()) { // We have a multiple selection list, let's force a repaint
            adp.notifyDataSetChanged();
        }
    }

}
