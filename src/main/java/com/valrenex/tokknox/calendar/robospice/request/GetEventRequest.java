/*
 * Fetches one event by ID through getEventsById and returns the first event in the reply.
 * buildRequest wraps the ID in a one-element JSON array. loadDataFromNetwork raises failures as
 * TokKnoxApiException and returns null when nothing matched.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class GetEventRequest extends
                                    TokKnoxApiRequest<EventImpl> {
    private static final String TAG = "GetEventsRequest";
    private static final String API_NAME = "getEventsById";
        private String id;

    public GetEventRequest(String id) {
        super(EventImpl.class);
        this.id = id;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The array is built by string formatting, so an ID e1 is sent as ["e1"].
        RequestBody formBody = new FormEncodingBuilder().add("eventIds", String.format("[\"%s\"]", this.id)).build();
        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public EventImpl loadDataFromNetwork() throws Exception {
        Response response = this.executeRequest();
        EventsListApiResponse result;

        result = this.getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);

        // A failed status is logged and raised as TokKnoxApiException under the getEventsById
        // name.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get events! Error code: %d, error message: %s",
                    result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        if (result.events != null && result.events.size() > 0) {
            // Only the first event is used; any further entries in the reply are ignored.
            return result.events.get(0);
        }

        // Null, not an exception, means the server returned no matching event.
        return null;
    }
}
