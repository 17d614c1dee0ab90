/*
 * Hosts an alert groups list and turns a chosen group into this activity's result, with its id and
 * a display name, and then finishes. It can also start a create-group activity named in a string
 * resource. When that activity returns OK, it shows a confirmation and passes the new group to the
 * onNewGroupCreated hook for subclasses.
 */
package com.valrenex.firsttouch.alerts;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.utils.ProgressUtils;

public class BaseAlertGroupsListActivity extends TokKnoxActivity implements BaseAlertGroupsListFragment.Listener {

    protected static final int REQ_CODE_CREATE_ALERT_GROUP = 1;

    public static final String RESULT_KEY_GROUP_ID = "Result.GroupId";
    public static final String RESULT_KEY_GROUP_NAME = "Result.GroupName";

    /**
     * Returns false when no intent can be built from the configured class name, so the caller
     * knows nothing was started.
     */
    protected boolean startCreateAlertGroupActivity() {
        final Intent intent = ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_alerts_create_alert_group_activity_class);
        if (intent != null) {
            startActivityForResult(intent, REQ_CODE_CREATE_ALERT_GROUP);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onEditGroup(@NonNull BaseAlertGroupsListFragment fragment, @NonNull Group g) {
    }

    @Override
    public void onGroupSelected(@NonNull BaseAlertGroupsListFragment fragment, @NonNull Group g, boolean isOrgAlertGroup) {
        // The organization's group is returned under a fixed localized name instead of its own
        // display name.
        setResult(RESULT_OK, new Intent()
                .putExtra(RESULT_KEY_GROUP_ID, g.getId())
                .putExtra(RESULT_KEY_GROUP_NAME, isOrgAlertGroup ? getString(R.string.fragment_alert_groups_list_org_alert_group_name) : g.getDisplayName()));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_CREATE_ALERT_GROUP == requestCode) {
            if (RESULT_OK == resultCode) {
                ProgressUtils.showResult(this, R.string.info_msg_add_group);
                // On RESULT_OK the returned intent must carry the new group under this extra key.
                onNewGroupCreated((Group)data.getParcelableExtra("FragArgKeys.theGroup"));
            }
        } else {
            // Other request codes go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onNewGroupCreated(@NonNull Group g) {
        // Let subclasses do their thing.
    }

}
