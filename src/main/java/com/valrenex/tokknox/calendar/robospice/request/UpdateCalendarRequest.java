/*
 * Posts new info for a calendar to the server as a form and turns an unsuccessful API reply into
 * an exception. buildRequest fills in the URL and the form body. loadDataFromNetwork takes the
 * response from the inherited executeRequest, parses it as ApiResponse, and either returns it or
 * throws TokKnoxApiException.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class UpdateCalendarRequest extends TokKnoxApiRequest<ApiResponse> {

    private static final String TAG = "UpdateCalendarReq";
    private static final String API_NAME = "updateCalendar";

    private String calendarId;
    private Calendar.Info calInfo;

    /**
     * Both arguments are required; a null one throws IllegalArgumentException before any request
     * is built.
     */
    public UpdateCalendarRequest(String calendarId, Calendar.Info calInfo) {
        super(ApiResponse.class);

        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar");
        }

        if (calInfo == null) {
            throw new IllegalArgumentException("Must supply the new calendar info");
        }

        this.calendarId = calendarId;
        this.calInfo = calInfo;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The info object is sent as one form field holding its Gson JSON serialization, alongside
        // the calendar ID.
        final RequestBody formBody = new FormEncodingBuilder()
                .add("calendarId", calendarId)
                .add("info", getGson().toJson(calInfo))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response resp = executeRequest();
        ApiResponse adaptedResp = getGson().fromJson(resp.body().charStream(), ApiResponse.class);

        // A parsed reply whose success flag is false is logged and rethrown with its error code
        // and message, so callers only ever receive successful responses.
        if (!adaptedResp.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to update calendar with ID %s! " +
                    "Error code: %d, error message: %s", calendarId, adaptedResp.errorCode, adaptedResp.errorMessage);
            throw new TokKnoxApiException(API_NAME, adaptedResp.errorCode, adaptedResp.errorMessage);
        }

        return adaptedResp;
    }
}
