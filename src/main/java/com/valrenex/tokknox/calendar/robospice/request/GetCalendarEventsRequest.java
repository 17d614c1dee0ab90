/*
 * Fetches the events of one or more calendars, optionally bounded by start and end times. Both
 * constructors reduce their input to a non-empty set of calendar IDs and UTC times. buildRequest
 * posts the IDs as a JSON array and the times in ISO form without milliseconds.
 * loadDataFromNetwork parses the reply, raises failures as TokKnoxApiException and returns an
 * empty list when the reply has no events.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 *  Sends the calendar events request to the server.
 *  
 *  Returns an empty events list if none exist.
 *  
 *  Start and end are converted to UTC time.
 *  
 */
public class GetCalendarEventsRequest extends TokKnoxApiRequest<EventsList> {
    
    private static final String API_NAME = "getEvents";
    private static final String TAG = "GetEventSummariesReq";
    
    /**
     * Non-empty after either constructor; posted as one JSON array.
     */
    private Set<String> calendarIds;
    private DateTime start;
    private DateTime end;
    
    public GetCalendarEventsRequest(String calendarId, DateTime start, DateTime end) {
        
        super(EventsList.class);
        
        if (calendarId == null) {
            throw new IllegalArgumentException("Must supply the ID of the calendar");
        }
        
        // A single ID is wrapped in a new StringSet so both constructors feed the same set-based
        // form field.
        this.calendarIds = new StringSet();
        this.calendarIds.add(calendarId);
        
        if (start != null) {
            this.start = start.withZone(DateTimeZone.UTC);
        }
        
        if (end != null) {
            this.end = end.withZone(DateTimeZone.UTC);
        }
    }
    
    /**
     * The caller's set is stored by reference, so changes to it before the request runs show up in
     * the posted IDs.
     */
    public GetCalendarEventsRequest(Set<String> calendarIds, DateTime start, DateTime end) {
        
        super(EventsList.class);
        
        // Null or empty sets are rejected, so buildRequest has IDs to send.
        if (calendarIds == null || calendarIds.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID");
        }
        
        this.calendarIds = calendarIds;
        
        if (start != null) {
            this.start = start.withZone(DateTimeZone.UTC);
        }
        
        if (end != null) {
            this.end = end.withZone(DateTimeZone.UTC);
        }
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        // Both constructors leave a non-empty set, so this check only matters if the stored set
        // was emptied later.
        if (calendarIds != null && calendarIds.size() > 0) {
            formBuilder.add("calendarIds", GsonFactory.obtain().toJson(calendarIds));
        }
        
        if (start != null) {
            // The time is printed without milliseconds, so a start at 12.500 seconds is sent as
            // second 12.
            formBuilder.add("start", ISODateTimeFormat.dateTimeNoMillis().print(start));
        }
        
        if (end != null) {
            formBuilder.add("end", ISODateTimeFormat.dateTimeNoMillis().print(end));
        }

        builder.url(serverBaseUrl + API_NAME).post(formBuilder.build());
    }
    
    @Override
    public EventsList loadDataFromNetwork() throws Exception {

        Response response = this.executeRequest();
        EventsListApiResponse result;
        
        result = this.getGson().fromJson(response.body().charStream(), EventsListApiResponse.class);

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get calendar events! Error code: %d, error message: %s",
                    result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // A missing events field becomes an empty list, so callers get a list even when the server
        // sends none.
        return result.events == null ? new EventsList(0) : result.events;
    }
}
