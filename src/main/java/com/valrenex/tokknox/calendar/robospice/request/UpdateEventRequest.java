/*
 * Replaces an event's definition on the server by posting its iCalendar text with the event and
 * calendar IDs, then returns the updated event from the reply. buildRequest sets the URL and form.
 * loadDataFromNetwork parses the response from the inherited executeRequest as EventApiResponse
 * and throws TokKnoxApiException when it reports failure.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class UpdateEventRequest  extends TokKnoxApiRequest<EventImpl>  {

    private static final String TAG = "CalendarApi";
    private static final String API_NAME = "updateEvent";

    public static final String REQUEST_CACHE_KEY = "UpdateEvent";

    /**
     * All three values are fixed at construction and sent unchanged as the calendarId, eventId and
     * iCalMsg form fields.
     */
    private final String eventId;
    private final String calendarId;
    private final String iCalDefinition;


    public UpdateEventRequest(@NonNull String eventId, @NonNull String calendarId,
                              @NonNull String iCal) {
        super(EventImpl.class);

        this.eventId = eventId;
        this.calendarId = calendarId;
        this.iCalDefinition = iCal;
    }


    @Override
    protected void buildRequest(Request.Builder builder) {
        final RequestBody formBody = new FormEncodingBuilder()
                .add("calendarId", calendarId)
                .add("eventId", eventId)
                .add("iCalMsg", iCalDefinition)
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public EventImpl loadDataFromNetwork() throws Exception {
        final Response resp = executeRequest();
        final EventApiResponse adaptedResp = getGson().fromJson(resp.body().charStream(), EventApiResponse.class);

        // A failure is logged with the event ID and then thrown with the server's error code and
        // message. Only a successful reply yields its event field.
        if (!adaptedResp.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to update event with ID %s! " +
                    "Error code: %d, error message: %s", eventId, adaptedResp.errorCode, adaptedResp.errorMessage);
            throw new TokKnoxApiException(API_NAME, adaptedResp.errorCode, adaptedResp.errorMessage);
        }

        return adaptedResp.event;
    }
}
