/*
 * Lists alert groups and backs them with a SpiceAlertsApi that the fragment creates and owns. That
 * same object is handed to the base class as its AlertGroups source, so listeners added by the
 * hosting activity receive its results. The API follows the fragment's lifecycle: it is created
 * and restored in onCreate, saved in onSaveInstanceState, and started and stopped in onStart and
 * onStop. A ViewSwitcher moves from its first child to the list on the first successful load.
 */
package com.valrenex.firsttouch.alerts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsApi;
import com.valrenex.firsttouch.alerts.widget.BaseAlertGroupsListAdapter;
import com.valrenex.tokknox.users.model.Group;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AlertGroupsListFragment extends BaseAlertGroupsListFragment {
    private SpiceAlertsApi alertsApi;
    private ViewSwitcher viewSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state goes to the API before the base class can request groups, so any restored
        // state is in place first.
        alertsApi = new SpiceAlertsApi(getActivity());
        alertsApi.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        alertsApi.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    protected AlertGroups createAlertGroups() {
        // Returns the same instance each call, so the base class and the activity share one data
        // source.
        return alertsApi;
    }

    @NonNull
    @Override
    protected BaseAlertGroupsListAdapter createListAdapter() {
        return new AlertGroupsListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain the viewSwitcher view that onViewCreated looks up.
        return inflater.inflate(R.layout.layout_simple_list_with_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewSwitcher = (ViewSwitcher)view.findViewById(R.id.viewSwitcher);
    }

    @Override
    public void onStart() {
        super.onStart();
        alertsApi.start();
    }

    @Override
    public void onStop() {
        alertsApi.stop();
        super.onStop();
    }

    @Override
    public void onGroupsLoaded(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        super.onGroupsLoaded(orgAlertGroup, alertGroups);
        // Switching only from child 0 makes repeated loads harmless; a second load keeps the list
        // showing instead of toggling back.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    /**
     * Static, so rows hold no reference to the fragment. Group data and the org alert group come
     * from the base adapter.
     */
    private static class AlertGroupsListAdapter extends BaseAlertGroupsListAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view. The holder stored in the tag
            // saves repeated findViewById calls when rows are reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_alert_groups_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(android.R.id.text1);
                holder.description = (TextView)convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            Group g = (Group)getItem(position);
            // This is a reference comparison. Only the exact org alert group object gets the fixed
            // name and a hidden description.
            if (g == getOrgAlertGroup()) {
                holder.name.setText(R.string.fragment_alert_groups_list_org_alert_group_name);
                holder.description.setVisibility(View.GONE);
            } else {
                holder.name.setText(g.getDisplayName());
                String s = g.getDescription();
                // Blank descriptions such as "   " are hidden rather than shown as an empty line.
                // The explicit VISIBLE is needed because recycled rows may have been hidden.
                if (StringUtils.isNotBlank(s)) {
                    holder.description.setText(s);
                    holder.description.setVisibility(View.VISIBLE);
                } else {
                    holder.description.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    private static class ViewHolder {
        public TextView name;
        public TextView description;
    }

}
