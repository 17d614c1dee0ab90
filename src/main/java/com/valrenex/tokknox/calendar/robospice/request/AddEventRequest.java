/*
 * Adds an iCalendar event to a calendar on the server and returns the resulting events.
 * buildRequest posts the calendar ID and iCal text, and loadDataFromNetwork parses the reply as an
 * event that also carries a result status. When the reply lists recurrence children,
 * getChildrenEvents makes a second POST for their IDs. That call is built and run here instead of
 * through executeRequest, so decorateRequest adds the cookie and User-Agent headers itself.
 * Without children, the parsed parent is returned as a one-element list.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.EventsListApiResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class AddEventRequest extends TokKnoxApiRequest<EventsList> {

    private static final String API_NAME = "addIcalEvent";

    private static final String TAG = "CalendarApi";
    private final String calendarId;
    private final String iCalDefinition;

    public AddEventRequest(
            @NonNull String calendarId,
            @NonNull String iCal) {
        super(EventsList.class);
        this.calendarId = calendarId;
        this.iCalDefinition = iCal;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("calendarId", calendarId)
                .add("iCalMsg", iCalDefinition)
                .build();
        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public EventsList loadDataFromNetwork() throws Exception {
        Response response = this.executeRequest();
        AddEventApiResponse result;

        // The reply is mapped onto AddEventApiResponse, so one object holds both the event fields
        // and the result, errorCode and errorMessage status.
        result = this.getGson().fromJson(response.body().charStream(), AddEventApiResponse.class);

        // A result other than "OK", including a missing result, is logged and raised as
        // TokKnoxApiException.
        if(!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to add event to calendar with ID %s! Error code: %d, error message: %s",
                    this.calendarId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // if has children, loads their ids
        EventsList children;
        if(result.getChildren()!=null && result.getChildren().size()!=0) {
            // need to get all children for all iterations of the event series
            HashSet<String> childrenIds = new HashSet<>();
            for(Event.ChildInfo info : result.getChildren()) {
                // strip the "@pgnapps" suffix from the child IDs
                int domainPos = info.uid.lastIndexOf("@pgnapps");
                // lastIndexOf finds the last occurrence, so "abc@pgnapps" becomes "abc" while an
                // ID without the suffix is kept whole; the HashSet drops duplicate IDs.
                if(-1 != domainPos) {
                    childrenIds.add(info.uid.substring(0, domainPos));
                } else {
                    childrenIds.add(info.uid);
                }
            }
            // The fetched children make up the whole returned list; the parent reply object is not
            // added in this branch.
            children = getChildrenEvents(childrenIds);
        } else { // no recurring event children - add only parent to list
            // The parsed reply is itself an event, so it can be returned directly as the only list
            // entry.
            children = new EventsList(1);
            children.add(result);
        }

        return children;
    }

    /**
     * Posts calendarId, when set, plus the IDs as a JSON array string: a set holding a and b is
     * sent as ["a","b"] in set iteration order.
     */
    private EventsList getChildrenEvents(Set<String> eventIds) throws Exception {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        if(this.calendarId != null) {
            formBuilder.add("calendarId", this.calendarId);
        }

        JSONArray arr = new JSONArray();
        for(String id : eventIds) {
            arr.put(id);
        }
        formBuilder.add("eventIds", arr.toString());

        final Request.Builder builder = new Request.Builder()
                .url(serverBaseUrl + "getEventsById")
                .post(formBuilder.build());
        final Request request = decorateRequest(builder).build();

        final Response response = getOkHttpClient().newCall(request).execute();

        // Only a 2xx status is parsed; the status field inside the body is checked separately
        // below.
        if(response.isSuccessful()) {

            final EventsListApiResponse result = this.getGson().fromJson(
                    response.body().charStream(), EventsListApiResponse.class);

            if(result.isSucceeded()) { return result.events; }

            TokKnoxLog.e(TAG, "Failed to get events! Error code: %d, error message: %s",
                    result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // The unread body is closed before throwing so the connection is released; the IOException
        // names the method, response and URL.
        response.body().close();
        throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                request.method(), response, request.urlString()));
    }

    /**
     * Adds the session's authentication string as a Cookie header when present, otherwise only
     * logs a warning and sends without it. User-Agent is set with header(), which replaces any
     * earlier value, and only when it is not blank.
     */
    private Request.Builder decorateRequest(final Request.Builder builder) {
        String cookiesStr = this.session.getAuthenticationParameters();
        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog
                    .w(TAG, "Request requires cookies but it is missing from the session of %s!",
                            this.session.getUsername());
        }

        // also set the user agent header
        if (StringUtils.isNotBlank(this.userAgent)) {
            builder.header("User-Agent", this.userAgent);
        }
        return builder;
    }

    /**
     * Reply shape for addIcalEvent: event fields inherited from EventImpl plus the API status
     * fields.
     */
    private static class AddEventApiResponse extends EventImpl {
        public String result;
        public int errorCode;
        public String errorMessage;

        public boolean isSucceeded() {
            // Comparing from the literal means a null result counts as failure instead of
            // throwing.
            return "OK".equals(this.result);
        }

        @Override
        public String toString() {
            return String
                    .format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", this.result,
                            this.errorCode, this.errorMessage);
        }
    }
}
