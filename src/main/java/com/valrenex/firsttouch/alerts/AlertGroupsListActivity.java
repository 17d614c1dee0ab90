/*
 * Shows the alert group list and a button that opens group creation. The button's visibility is
 * decided once, from the first groups load or load failure reported by the list fragment's
 * AlertGroups. The listener stays attached only from onStart to onStop, and only until that first
 * result arrives.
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

public class AlertGroupsListActivity extends BaseAlertGroupsListActivity {
    private FloatingActionButton createGroupButton;
    /**
     * Becomes true after the first load result of either kind. Later onStart calls then skip
     * adding the listener, so the visibility decision is not made again.
     */
    private boolean createPermissionKnown;
    private AlertGroups.Listener alertGroupsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_alert_groups_list);
        setUpAppBar(R.id.appBar);

        createGroupButton = (FloatingActionButton)findViewById(R.id.fab);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreateAlertGroupActivity();
            }
        });

        alertGroupsListener = new AlertGroups.SimpleListener() {

            @Override
            public void onGroupsFailedToLoad(@NonNull AlertGroups source, @NonNull String orgId, Exception e) {
                // Hide the create button when the groups cannot be loaded
                createGroupButton.setVisibility(View.GONE);
                createPermissionKnown = true;
            }

            @Override
            public void onGroupsLoaded(@NonNull AlertGroups source, @NonNull String orgId, @NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
                // The button is shown only when the current session's user id is among the org
                // alert group's admin ids; every other user gets GONE.
                createGroupButton.setVisibility(orgAlertGroup.getAdminIds().contains(Session.getCurrent().getUserId()) ? View.VISIBLE : View.GONE);
                createPermissionKnown = true;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment is looked up by its layout id, so it must already be attached by the time
        // onStart runs.
        if (!createPermissionKnown) {
            ((AlertGroupsListFragment)getSupportFragmentManager().findFragmentById(R.id.groupsList)).getAlertGroups().addListener(alertGroupsListener);
        }
    }

    @Override
    protected void onStop() {
        ((AlertGroupsListFragment)getSupportFragmentManager().findFragmentById(R.id.groupsList)).getAlertGroups().removeListener(alertGroupsListener);
        super.onStop();
    }

    @Override
    protected void onNewGroupCreated(@NonNull Group g) {
        ((AlertGroupsListFragment)getSupportFragmentManager().findFragmentById(R.id.groupsList)).onNewGroupCreated(g);
    }
}
