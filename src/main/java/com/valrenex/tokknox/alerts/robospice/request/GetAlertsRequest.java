/*
 * Fetches a range of an alert group's history from the getGroupHistoryByRange endpoint with a form
 * POST of the group ID, start index and count. An unsuccessful reply is logged and thrown as a
 * TokKnoxApiException carrying the server's code and message, while a successful one yields the
 * messages list passed through its sort().
 */
package com.valrenex.tokknox.alerts.robospice.request;

import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class GetAlertsRequest extends TokKnoxApiRequest<AlertsList> {
    private static final String API_NAME = "getGroupHistoryByRange";
    private static final String TAG  = "GetAlertsRequest";

    private String alertGroupId;
    private int start;
    private int count;

    public GetAlertsRequest(String alertGroupId, int start, int count) {
        super(AlertsList.class);
        this.alertGroupId = alertGroupId;
        this.start = start;
        this.count = count;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // start and count are sent as decimal strings, so start 20 and count 10 become index=20
        // and count=10.
        RequestBody formBody = new FormEncodingBuilder()
                .add("groupId", this.alertGroupId)
                .add("index", String.valueOf(this.start))
                .add("count", String.valueOf(this.count))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public AlertsList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        AlertsApiResponse resp = getGson().fromJson(response.body().charStream(), AlertsApiResponse.class);

        if (!resp.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get alerts history. Error code: %d, error message: %s",
                    resp.errorCode, resp.errorMessage);
            throw new TokKnoxApiException(API_NAME, resp.errorCode, resp.errorMessage);
        }

        // A missing or empty messages field becomes a new empty AlertsList instead of null;
        // otherwise the value returned by sort() is passed back.
        return resp.messages == null || resp.messages.size() <= 0 ? new AlertsList(0) : resp.messages.sort();
    }


    /**
     * Adds the messages field to the status fields of ApiResponse, whose success check is used
     * above.
     */
    private static class AlertsApiResponse extends ApiResponse {
        public AlertsList messages;
    }
}
