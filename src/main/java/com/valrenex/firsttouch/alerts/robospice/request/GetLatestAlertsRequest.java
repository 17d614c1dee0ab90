package com.valrenex.firsttouch.alerts.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A SpiceRequest for getting the latest alerts for an alert group.<br>
 * The latest are qualified by those that occured after a time which you are required to supply
 */
public class GetLatestAlertsRequest extends TokKnoxApiRequest<AlertsList> {

    private static final String API_NAME = "getAlertHistoryByRange";

    private static final int NEXT_LOAD_INCREMENT = 50;

    private String groupId;

    private DateTime until;

    private int nextLoadCount;

    /**
     * Create a GetLatestAlertsRequest.<br>
     * Requests are repeated with a growing count for as long as every
     * returned alert is newer than the supplied time.
     *
     * @param until DateTime to get alerts newer than this;
     */
    public GetLatestAlertsRequest(@NonNull String groupId, @NonNull DateTime until) {
        super(AlertsList.class);
        this.groupId = groupId;
        this.until = until;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // index stays 0, so each retry refetches from the newest alert with a larger count rather
        // than paging.
        RequestBody formBody = new FormEncodingBuilder()
                .add("groupId", groupId)
                .add("index", "0")
                .add("count", String.valueOf(this.nextLoadCount))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public AlertsList loadDataFromNetwork() throws Exception {

        List<Alert> latest;
        AlertsList alerts;

        do {
            // The count grows before each call, so the first request asks for 50, then 100, 150
            // and so on.
            nextLoadCount += NEXT_LOAD_INCREMENT;
            Response response = executeRequest();

            AlertsListResponse result = getGson().fromJson(response.body().charStream(), AlertsListResponse.class);

            if (!result.isSucceeded()) {
                throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
            }

            latest = result.getMessages();

            // An empty page ends the loop at once with an empty result.
            if (latest.isEmpty()) {
                return new AlertsList(0);
            }

            alerts = new AlertsList();

            for (Alert a : result.getMessages()) {
                if (a.getCreationTime().isAfter(until)) {
                    alerts.add(a);
                }
            }

            // We either need to get no alerts, a less than what we asked for or the same number as asked for and a same number as we got back.
        } while (latest.size() >= nextLoadCount && alerts.size() == latest.size());

        // Newest first, so the first STICKY seen below is the most recent one.
        Collections.sort(alerts, new Comparator<Alert>() {
            @Override
            public int compare(Alert lhs, Alert rhs) {
                return rhs.getCreationTime().compareTo(lhs.getCreationTime());
            }
        });

        // Now, strip out superseded STICKY and all CLEAR_STICKY messages
        boolean strip = false;
        LinkedList<Alert> toBeStripped = null;

        // Only the newest STICKY survives; any older STICKY and every CLEAR_STICKY are removed. A
        // CLEAR_STICKY newer than all STICKYs also marks later STICKYs for removal.
        for (Alert a : alerts) {
            switch (a.getType()) {
                case STICKY:
                    // If we've already got a STICKY message
                    if (strip) {
                        // Then strip this out when we get outside this iteration
                        if (toBeStripped == null) {
                            toBeStripped = new LinkedList<>();
                        }
                        toBeStripped.add(a);
                    } else {
                        strip = true;
                    }
                    break;

                case CLEAR_STICKY:
                    // If we havn't yet had a STICKY message
                    if (!strip) {
                        // Then set this to true to strip all this out
                        strip = true;
                    }

                    if (toBeStripped == null) {
                        toBeStripped = new LinkedList<>();
                    }

                    // Else if we've had a STICKY message
                    // Then strip this out as well
                    toBeStripped.add(a);
                    break;
            }
        }

        // Removal happens after the loop because changing the list while iterating it would throw.
        if (toBeStripped != null) {
            alerts.removeAll(toBeStripped);
        }

        return alerts;
    }

    private static class AlertsListResponse extends ApiResponse {

        private AlertsList messages;

        private String totalNoOfHistory;

        /**
         * Gets the list of messages from this AlertsListResponse
         *
         * @return A List of requested messages
         */
        public List<Alert> getMessages() {
            return messages != null ? messages : Collections.<Alert>emptyList();
        }

        /**
         * Gets the total number of alerts in the server's history
         *
         * @return The total number of alerts in the server's history
         */
        public String getTotalNoOfHistory() {
            return totalNoOfHistory;
        }
    }
}
