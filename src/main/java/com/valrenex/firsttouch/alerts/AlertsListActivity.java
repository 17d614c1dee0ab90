/*
 * Shows the alert list and a create button whose visibility depends on the user's rights. Like the
 * groups screen, it waits for the first groups load from the list fragment's AlertGroups and then
 * stops listening. It also forwards creation, deletion and mark-read events from the base activity
 * to the fragment, so the list reflects them.
 */
package com.valrenex.firsttouch.alerts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.valrenex.firsttouch.alerts.model.AlertGroups;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AlertsListActivity extends BaseAlertsListActivity {
    private FloatingActionButton createAlertButton;
    /**
     * Once the first load result sets this, onStart no longer reattaches the listener, so the
     * button state stays fixed.
     */
    private boolean createPermissionKnown;
    private AlertGroups.Listener alertGroupsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_alerts_list);
        setUpAppBar(R.id.appBar);

        createAlertButton = (FloatingActionButton)findViewById(R.id.fab);
        createAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreateAlertActivity();
            }
        });

        alertGroupsListener = new AlertGroups.SimpleListener() {

            @Override
            public void onGroupsLoaded(@NonNull AlertGroups source, @NonNull String orgId, @NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
                // A failed load below always hides the button, whatever the user's role.
                createAlertButton.setVisibility(isAlertCreationAllowed(orgAlertGroup, alertGroups) ? View.VISIBLE : View.GONE);
                createPermissionKnown = true;
            }

            @Override
            public void onGroupsFailedToLoad(@NonNull AlertGroups source, @NonNull String orgId, Exception e) {
                createAlertButton.setVisibility(View.GONE);
                createPermissionKnown = true;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!createPermissionKnown) {
            getAlertsListFragment().getAlertGroups().addListener(alertGroupsListener);
        }
    }

    @Override
    protected void onStop() {
        // Removal happens on every stop, even when the listener was not added in the matching
        // onStart.
        getAlertsListFragment().getAlertGroups().removeListener(alertGroupsListener);
        super.onStop();
    }

    private BaseAlertsListFragment getAlertsListFragment() {
        // The fragment is looked up by its layout id on each call rather than cached.
        return (BaseAlertsListFragment)getSupportFragmentManager().findFragmentById(R.id.alertsListFragment);
    }

    @Override
    protected void onAlertCreated() {
        super.onAlertCreated();
        // The list is reloaded so the new alert appears.
        getAlertsListFragment().refresh();
    }

    @Override
    protected void onDeleteAlertsConfirmed(@NonNull Set<String> alertIds) {
        getAlertsListFragment().deleteAlerts(alertIds);
    }

    protected boolean isAlertCreationAllowed(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        Session currentSession = Session.getCurrent();
        // For example, a role of "Staff" or "STAFF" is allowed no matter who the group admins are;
        // otherwise the user must be an admin of the org alert group.
        return StringUtils.equalsIgnoreCase("staff", currentSession.getRole()) || orgAlertGroup.getAdminIds().contains(currentSession.getUserId());
    }

    @Override
    protected void onAlertsMarkedRead(@NonNull Set<String> messageIds) {
        getAlertsListFragment().notifyAlertsMarkedRead(messageIds);
    }
}
