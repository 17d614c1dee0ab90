/*
 * Base adapter for a list of alerts that merges cached and freshly fetched batches by alert id,
 * keeping the list newest first and remembering which ids came from a fresh fetch. Both merge
 * paths go through merge, which notifies the view once per non-empty batch. remove drops one alert
 * by id. Subclasses build the views and can call isAlertFresh to mark new items.
 */
package com.valrenex.firsttouch.alerts.widget;

import android.support.annotation.NonNull;
import android.widget.BaseAdapter;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseAlertsListAdapter extends BaseAdapter {
    private List<Alert> alerts;
    /**
     * Ids of alerts seen in a fresh merge; created on first need, so it stays null until then.
     */
    private Set<String> freshAlerts;
    private Comparator<Alert> alertsComparator;

    private void merge(@NonNull List<Alert> data, boolean freshAlert) {
        if (0 == data.size()) {
            return;
        }

        // Lazy init
        if (null == alerts) {
            alerts = new AlertsList();
        }
        // When the current list is empty the batch is taken as given: it is neither sorted nor
        // marked fresh.
        if (0 == alerts.size()) {
            alerts.addAll(data);
        } else {
            // Get the currently set message Ids
            Set<String> ids = new StringSet();
            // Ids are gathered before the loop, so two alerts with the same id inside one batch
            // are both added.
            for (Alert alert : alerts) {
                ids.add(alert.getId());
            }

            // If the fetched message Id was not found previously, we can add it
            String id;
            for (Alert alert : data) {
                id = alert.getId();
                if (!ids.contains(id)) {
                    alerts.add(alert);
                }
                // Every id in a fresh batch is marked, including ones already listed: with a and b
                // present and fresh b and c, only c is added but both b and c become fresh.
                if (freshAlert) {
                    // Mark this as fresh one
                    if (null == freshAlerts) {
                        freshAlerts = new StringSet();
                    }
                    freshAlerts.add(id);
                }
            }

            // Sort it now
            sortAlerts();
        }

        // Notify about data set change
        notifyDataSetChanged();
    }

    // Like when cached alert list is loaded
    public void mergeCachedAlerts(@NonNull List<Alert> data) {
        merge(data, false);
    }

    // Like when freshly fetched alert list is received
    public void mergeFreshAlerts(@NonNull List<Alert> data) {
        merge(data, true);
    }

    public boolean remove(@NonNull String alertId) {
        if (null == alerts || alerts.isEmpty()) {
            return false;
        }

        Alert alertToRemove = null;
        int idx = 0;
        for (Alert alert : alerts) {
            // Only the first alert with a matching id is removed; StringUtils.equals also
            // tolerates a null id.
            if (StringUtils.equals(alertId, alert.getId())) {
                alertToRemove = alert;
                break;
            }
            ++idx;
        }

        boolean result= false;
        if (null != alertToRemove && alerts.remove(alertToRemove)) {
            notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    protected List<Alert> getAlerts() {
        return alerts;
    }

    protected Comparator<Alert> getAlertsComparator() {
        if (null == alertsComparator) {
            alertsComparator = new Comparator<Alert>() {
                @Override
                public int compare(Alert lhs, Alert rhs) {
                    // The arguments are swapped to sort by creation time descending, so an alert
                    // from 10:00 comes before one from 9:00.
                    return rhs.getCreationTime().compareTo(lhs.getCreationTime());
                }
            };
        }
        return alertsComparator;
    }

    protected void sortAlerts() {
        Collections.sort(alerts, getAlertsComparator());
    }

    protected boolean isAlertFresh(@NonNull String alertId) {
        return (null != freshAlerts && freshAlerts.contains(alertId));
    }

    @Override
    public int getCount() {
        return (null != alerts)
                ? alerts.size()
                : 0;
    }

    @Override
    public Object getItem(int position) {
        return alerts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
