/*
 * Deletes a server event and returns the server's ApiResponse, optionally passing a deleteStart
 * time. The constructor checks both IDs and converts the time to UTC. buildRequest posts
 * calendarId and eventId, plus deleteStart when a time was given. loadDataFromNetwork runs the
 * request and turns a failed status into TokKnoxApiException.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * The delete event API request. It deletes the event with the given ID and returns an
 * ApiResponse object.
 */
public class DeleteEventRequest extends TokKnoxApiRequest<ApiResponse> {
    
    private static final String API_NAME = "deleteEvent";
 
    private static final String TAG = "DeleteEventReq";
    
    private String eventId;
    private String calendarId;
    /**
     * Null means no deleteStart field is sent; otherwise it holds the time converted to UTC.
     */
    private DateTime deleteEventsAfter;
    
    /**
     * Constructor
     */
    public DeleteEventRequest(final String eventId, final String calendarId) {
        
        // Passing null leaves deleteEventsAfter unset, so buildRequest posts no deleteStart field.
        this(eventId, calendarId, null);
    }
    
    public DeleteEventRequest(final String eventId, final String calendarId, final DateTime deleteEventsAfter) {

        super(ApiResponse.class);
        // Both IDs are required; a null fails here, before any request is built.
        if (eventId == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        }
        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar");
        }
        this.eventId = eventId;
        this.calendarId = calendarId;
        if (deleteEventsAfter != null) {
            // make UTC time
            this.deleteEventsAfter = deleteEventsAfter.withZone(DateTimeZone.UTC);
        }
    }
    
    @Override
    protected void buildRequest(Request.Builder builder) {
        
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("calendarId", this.calendarId).add("eventId", this.eventId);
        
        if (this.deleteEventsAfter != null) {
            // Prints a four-digit year and two-digit month, day, hour, minute and second, then
            // three-digit milliseconds, as year-month-dayThour:minute:second.millis followed by a
            // literal Z. The Z is correct only because the constructor converted the value to UTC.
            DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendYear(4, 4).appendLiteral('-')
                    .appendMonthOfYear(2).appendLiteral('-').appendDayOfMonth(2).appendLiteral('T')
                    .appendHourOfDay(2).appendLiteral(':').appendMinuteOfHour(2).appendLiteral(':')
                    .appendSecondOfMinute(2).appendLiteral('.').appendMillisOfSecond(3).appendLiteral('Z')
                    .toFormatter();
            String formattedDate = formatter.print(this.deleteEventsAfter);
            formBuilder.add("deleteStart", formattedDate);
        }
        RequestBody formBody = formBuilder.build();
        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        
        Response response = this.executeRequest();
        ApiResponse result;
        
        result = this.getGson().fromJson(response.body().charStream(), ApiResponse.class);

        // A failed status is logged with both IDs and raised as TokKnoxApiException under the
        // deleteEvent name.
        if(!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to delete event with ID %s from calendar with ID %s! Error code: %d, error message: %s",
                    this.eventId, this.calendarId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // On success, the whole parsed ApiResponse is returned to the caller.
        return result;
    }
}
