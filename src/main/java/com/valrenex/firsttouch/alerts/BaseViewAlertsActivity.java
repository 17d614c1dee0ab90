/*
 * Shows a non-empty list of alerts taken from the launching intent, lets subclasses mark single
 * alerts as read through an alerts API, and returns the ids confirmed as read to the caller as an
 * activity result. An inner listener keeps two id sets, pending and succeeded. It ignores
 * callbacks for other organisations and passes each outcome to two overridable hooks. The API and
 * the listener are built and restored in onCreate and saved with the instance state. The listener
 * is attached to the API only between onStart and onStop.
 */
package com.valrenex.firsttouch.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsApi;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A base activity for viewing alerts
 */
public class BaseViewAlertsActivity extends TokKnoxInjectedActivity {

    // output results
    public static final int RESULT_ALERT_READ_STATUS_UPDATED = RESULT_FIRST_USER;
    // intent
    public static final String INTENT_KEY_ACTIVITY_TITLE_RES_ID = "IntentKey.ActivityTitle";
    public static final String INTENT_KEY_ALERTS = "IntentKey.Alerts";
    // output data keys
    public static final String RESULT_KEY_MARKED_READ_MESSAGE_IDS = "IntentKey.markedReadIds";
    // state
    private static final String STATE_KEY_PENDING_MESSAGE_IDS = "StateKey.pendingMsgIds";
    private static final String STATE_KEY_SUCCEEDED_MESSAGE_IDS = "StateKey.succeededMsgIds";

    private SpiceAlertsApi alertsApi;
    private MarkReadRequestListener alertsApiListener;
    // data
    private List<Alert> alerts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertsApi = new SpiceAlertsApi(this);
        alertsApi.onCreate(savedInstanceState);
        // The org id is read once from the current session; result callbacks whose request token
        // names a different org are dropped.
        alertsApiListener = new MarkReadRequestListener(Session.getCurrent().getOrgId());
        // Rebuilds the pending and succeeded sets from the saved bundle; on a first launch the
        // bundle is null and both sets stay null until first needed.
        alertsApiListener.onCreate(savedInstanceState);

        // payload
        alerts = getIntent().getParcelableArrayListExtra(INTENT_KEY_ALERTS);

        // Failing here means subclasses can rely on getAlertsCount being at least 1 and on
        // getAlert(0) existing.
        if (alerts == null || alerts.isEmpty()) {
            throw new IllegalArgumentException("Msut supply at least one alert in intent");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        alertsApi.onSaveInstanceState(outState);
        alertsApiListener.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Result callbacks update the id sets only while the listener is attached, which is from
        // here until onStop.
        alertsApi.addListener(alertsApiListener);
        alertsApi.start();
    }

    @Override
    protected void onStop() {
        // Teardown runs in the reverse order of onStart.
        alertsApi.stop();
        alertsApi.removeListener(alertsApiListener);

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Set<String> alertIds = alertsApiListener.getSucceededMessageIds();

        // With no successes the default back handling runs, so the caller gets whatever result was
        // set before, RESULT_CANCELED by default.
        if (!alertIds.isEmpty()) {
            // For example, succeeded ids {"a","b"} give RESULT_ALERT_READ_STATUS_UPDATED with a
            // String[] of "a" and "b" in set iteration order.
            setResult(RESULT_ALERT_READ_STATUS_UPDATED, new Intent().putExtra(RESULT_KEY_MARKED_READ_MESSAGE_IDS,
                    alertIds.toArray(new String[alertIds.size()])));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button sets the same result as back, but navigation is left to the superclass
        // handling.
        if (android.R.id.home == item.getItemId()) {
            Set<String> alertIds = alertsApiListener.getSucceededMessageIds();

            if (!alertIds.isEmpty()) {
                setResult(RESULT_ALERT_READ_STATUS_UPDATED, new Intent().putExtra(RESULT_KEY_MARKED_READ_MESSAGE_IDS,
                        alertIds.toArray(new String[alertIds.size()])));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call sends a request for one id. The id is recorded as pending before the request is
     * sent, so a result callback finds it there to remove.
     */
    protected void markAlertAsRead(@NonNull Alert alert) {
        StringSet alertIds = new StringSet();

        alertIds.add(alert.getId());
        alertsApiListener.addMessageId(alert.getId());

        alertsApi.updateMessageReadStatus(alertIds, true);
    }

    protected void onAlertsMarkedAsRead(@NonNull Set<String> messageIds) {

    }

    protected void onAlertsFailedToMarkAsRead(@NonNull Set<String> messageIds) {

    }

    protected final Alert getAlert(int position) {
        return alerts.get(position);
    }

    protected final int getAlertsCount() {
        return alerts.size();
    }

    private class MarkReadRequestListener extends AlertsApi.SimpleListener {
        private String orgId;
        private Set<String> pendingMessageIds, succeededMessageIds;

        public MarkReadRequestListener(@NonNull String orgId) {
            this.orgId = orgId;
        }

        public void onCreate(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                List<String> ids;

                ids = savedInstanceState.getStringArrayList(STATE_KEY_PENDING_MESSAGE_IDS);
                if (ids != null) {
                    pendingMessageIds = new StringSet();
                    pendingMessageIds.addAll(ids);
                }

                ids = savedInstanceState.getStringArrayList(STATE_KEY_SUCCEEDED_MESSAGE_IDS);
                if (ids != null) {
                    succeededMessageIds = new StringSet();
                    succeededMessageIds.addAll(ids);
                }
            }
        }

        public void onSaveInstanceState(@NonNull Bundle outState) {
            // Empty sets are not saved. After a restore they come back as null, which
            // getSucceededMessageIds reports as an empty set.
            if (pendingMessageIds != null && !pendingMessageIds.isEmpty()) {
                outState.putStringArrayList(STATE_KEY_PENDING_MESSAGE_IDS, new ArrayList<String>(pendingMessageIds));
            }

            if (succeededMessageIds != null && !succeededMessageIds.isEmpty()) {
                outState.putStringArrayList(STATE_KEY_SUCCEEDED_MESSAGE_IDS, new ArrayList<String>(succeededMessageIds));
            }
        }

        public void addMessageId(@NonNull String messageId) {
            if (pendingMessageIds == null) {
                pendingMessageIds = new StringSet();
            }

            pendingMessageIds.add(messageId);
        }

        public Set<String> getSucceededMessageIds() {
            // Never returns null. When nothing has succeeded, callers get an immutable empty set.
            return succeededMessageIds != null ? succeededMessageIds : Collections
                    .<String> emptySet();
        }

        @Override
        public void onAlertsReadStatusUpdated(@NonNull AlertsApi api,
                @NonNull AlertsApi.UpdateReadStatusRequestToken requestToken, @NonNull Set<String> messageIds) {
            // Both checks must pass. An empty id set would otherwise invoke the hook with nothing
            // to report.
            if (StringUtils.equals(orgId, requestToken.getOrgId()) && !messageIds.isEmpty()) {
                pendingMessageIds.removeAll(messageIds);

                if (succeededMessageIds == null) {
                    succeededMessageIds = new StringSet();
                }

                succeededMessageIds.addAll(messageIds);
                // The hook runs after the succeeded set has been updated, so a subclass reading
                // getSucceededMessageIds there already sees these ids.
                onAlertsMarkedAsRead(messageIds);
            }
        }

        @Override
        public void onAlertsReadStatusFailedToUpdate(@NonNull AlertsApi api,
                @NonNull AlertsApi.UpdateReadStatusRequestToken requestToken, @NonNull Set<String> messageIds) {
            if (StringUtils.equals(orgId, requestToken.getOrgId()) && !messageIds.isEmpty()) {
                // Failed ids leave the pending set but never join the succeeded set, so they are
                // not returned to the caller unless a later markAlertAsRead for the same alert
                // succeeds.
                pendingMessageIds.removeAll(messageIds);
                onAlertsFailedToMarkAsRead(messageIds);
            }
        }
    }
}
