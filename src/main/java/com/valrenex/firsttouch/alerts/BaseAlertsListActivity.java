/*
 * Runs the alert list screen: it opens the alert viewer and the compose screen for a result,
 * routes their results to hooks that subclasses can override, and runs the delete confirmation
 * dialog. When the list fragment reports a selection, the alert is wrapped in a one-item list and
 * the viewer is launched. A delete request stores the alert IDs in pendingDeleteAlertIds and then
 * shows a dialog. onClick later hands those IDs to onDeleteAlertsConfirmed and clears them. The
 * IDs are kept in the saved-state bundle, so a dialog still open when the activity is recreated
 * can act on them.
 */
package com.valrenex.firsttouch.alerts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class BaseAlertsListActivity extends TokKnoxActivity implements AlertDialogFragment.OnClickListener,
                                                                       BaseAlertsListFragment.Listener
{

    // ============================================================================================================ //
    //                                       Private Types and Constants                                            //
    // ============================================================================================================ //


    protected static final int REQ_CODE_COMPOSE_ALERT = 1;
    protected static final int REQ_CODE_VIEW_ALERTS   = 2;

    private static final String STATE_KEY_PENDING_DELETE_ALERT_IDS = "StateKey.delAlertIds";


    // ============================================================================================================ //
    //                                             Member Variables                                                 //
    // ============================================================================================================ //


    private Set<String> pendingDeleteAlertIds;


    // ============================================================================================================ //
    //                                                   Methods                                                    //
    // ============================================================================================================ //


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen view is recorded only on first creation, so recreating the activity does not
        // record it again.
        if (savedInstanceState == null) {
            recordScreenView("Alerts", "Alerts");
        } else {
            // Restores the IDs that onSaveInstanceState wrote. The field stays null when the key
            // is absent or the array is empty.
            String[] savedIds = savedInstanceState.getStringArray(STATE_KEY_PENDING_DELETE_ALERT_IDS);
            if (savedIds != null && savedIds.length > 0) {
                pendingDeleteAlertIds = new StringSet();
                Collections.addAll(pendingDeleteAlertIds, savedIds);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a non-empty set, so a null or empty set both come back as
        // null after recreation.
        if (pendingDeleteAlertIds != null && !pendingDeleteAlertIds.isEmpty()) {
            outState.putStringArray(STATE_KEY_PENDING_DELETE_ALERT_IDS,
                                    pendingDeleteAlertIds.toArray(new String[pendingDeleteAlertIds.size()]));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the compose screen counts as a created alert; a cancelled compose
        // does nothing.
        if (REQ_CODE_COMPOSE_ALERT == requestCode) {
            if (RESULT_OK == resultCode) {
                onAlertCreated();
            }
        } else if (REQ_CODE_VIEW_ALERTS == requestCode) {
            // Any other result code from the viewer is ignored.
            if (BaseViewAlertsActivity.RESULT_ALERT_READ_STATUS_UPDATED == resultCode) {
                // This runs only for this result code, which implies the view activity attached the
                // extra; data is used without a null check.
                String[] ids = data.getStringArrayExtra("IntentKey.markedReadIds");
                // A missing or empty ID array skips the hook, so onAlertsMarkedRead always
                // receives at least one ID.
                if (ids != null && ids.length > 0) {
                    StringSet set = new StringSet();
                    Collections.addAll(set, ids);
                    onAlertsMarkedRead(set);
                }
            }
        } else {
            // Request codes this class did not issue go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onAlertSelected(@NonNull BaseAlertsListFragment fragment, @NonNull Alert alert) {
        // The viewer takes a list of alerts, so a single selection is sent as a list of size one.
        ArrayList<Alert> alerts = new ArrayList<>(1);
        alerts.add(alert);
        startViewAlertsActivity(alerts);
    }

    protected boolean startViewAlertsActivity(@NonNull ArrayList<Alert> alerts) {
        boolean result = false;
        // The target activity class comes from a string resource. When no intent can be built,
        // nothing starts and false is returned.
        Intent intent = ActivityLauncher
                .createActivityIntentFromResourceString(this, R.string.appconfig_alerts_view_alerts_activity_class);
        if (intent != null) {
            intent.putParcelableArrayListExtra("IntentKey.Alerts", alerts);
            startActivityForResult(intent, REQ_CODE_VIEW_ALERTS);
            result = true;
        }
        return result;
    }


    /**
     * The default does nothing; subclasses override it to update their lists.
     */
    protected void onAlertsMarkedRead(@NonNull Set<String> messageIds) {
        // interested subclass may override
    }


    protected boolean startCreateAlertActivity() {
        boolean result = true;
        // Returns true only when the compose intent was built and started.
        Intent intent = ActivityLauncher
                .createActivityIntentFromResourceString(this, R.string.appconfig_alerts_compose_alert_activity_class);
        if (intent != null) {
            startActivityForResult(intent, REQ_CODE_COMPOSE_ALERT);
        } else {
            result = false;
        }
        return result;
    }


    protected void onAlertCreated() {
        // Shows a confirmation message after the compose screen returns RESULT_OK.
        ProgressUtils.showResult(this, R.string.info_msg_new_alert);
    }


    protected void requestDeleteAlertsConfirmation(@NonNull Set<String> alertIds) {
        // save state
        pendingDeleteAlertIds = new StringSet(alertIds);
        // show dialog
        AlertDialogFragment.newInstance(alertIds.size() > 1 ? R.string.dialog_delete_alert_title_plural
                                                            : R.string.dialog_delete_alert_title,
                                        alertIds.size() > 1 ? R.string.dialog_delete_alert_message_plural
                                                            : R.string.dialog_delete_alert_message,
                                        R.string.button_delete,
                                        -1,
                                        android.R.string.cancel)
                .show(getSupportFragmentManager(), "DeleteAlertDialog");
    }


    protected void onDeleteAlertsConfirmed(@NonNull Set<String> alertIds) {
        // to be overridden as needed
    }


    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // onClick serves every AlertDialogFragment, so the delete dialog is recognised by either
        // its singular or its plural title resource.
        if (R.string.dialog_delete_alert_title == fragment.getTitleResId()
            || R.string.dialog_delete_alert_title_plural == fragment.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // Only the positive (delete) button confirms; cancel or dismiss by another button
                // just clears the pending IDs.
                onDeleteAlertsConfirmed(pendingDeleteAlertIds);
            }
            // Cleared in both cases, so a later onSaveInstanceState does not save IDs that have
            // already been handled.
            pendingDeleteAlertIds = null;
        }
    }

}
