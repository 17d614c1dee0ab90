/*
 * Fetches one alert by its ID from the getMessageByMessageId endpoint with a form POST and turns
 * an unsuccessful reply into a TokKnoxApiException carrying the server's code and message. The
 * reply is parsed into a subclass of Alert that adds status fields, so a single parse yields both
 * the status and the alert returned on success.
 */
package com.valrenex.tokknox.alerts.robospice.request;

import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Locale;

public class GetAlertRequest extends TokKnoxApiRequest<Alert> {
    private static final String API_NAME = "getMessageByMessageId";
    private static final String TAG  = "GetAlertRequest";

    private String id;
    
    public GetAlertRequest(String id) {
        super(Alert.class);
        
        // A null ID is rejected here, before the request can be queued.
        if (id == null) {
            throw new IllegalArgumentException("Must supply the ID of the alert");
        }
        
        this.id = id;
    }
    
    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("messageId", this.id)
                .build();

        // The endpoint name is appended to the shared server base URL.
        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public Alert loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        AlertResponse result = getGson().fromJson(response.body().charStream(), AlertResponse.class);
        
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get alert message with ID %s! Error code: %d, error message: %s",
                    this.id, result.errorCode, result.errorMessage);
            // SpiceAlertsSource compares this exception's message with "Message not found" to tell
            // deleted alerts apart from other failures.
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // The parsed response object itself, status fields included, is returned as the Alert.
        return result;
    }
    
    
    private static class AlertResponse extends Alert {
        public String result;
        public int errorCode;
        public String errorMessage;
        
        public boolean isSucceeded() {
            // Success needs the exact, case-sensitive value OK, and a missing result field leaves
            // it null, which counts as failure.
            return "OK".equals(this.result);
        }
        
        @Override
        public String toString() {
            return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s",
                    result, errorCode, errorMessage);
        }
    }
}
