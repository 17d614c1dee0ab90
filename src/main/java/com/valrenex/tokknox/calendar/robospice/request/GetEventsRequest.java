/*
 * Fetches calendar events either by a set of IDs or, with the no-argument constructor, all events.
 * loadDataFromNetwork chooses the path by whether eventIds is non-empty. Each path builds and runs
 * its own POST, with decorateRequest adding the cookie and User-Agent headers, instead of going
 * through executeRequest. The parsed reply is checked for success, failures become
 * TokKnoxApiException named after the API actually called, and a reply without events gives an
 * empty list.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import android.support.annotation.NonNull;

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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class GetEventsRequest extends TokKnoxApiRequest<EventsList> {
    private static final String TAG = "GetEventsRequest";
    static final String GET_EVENTS_BY_ID_API_NAME = "getEventsById";
    private static final String GET_ALL_EVENTS_API_NAME = "getEvents";

    /**
     * Null after the no-argument constructor, non-empty otherwise; this choice decides which API
     * loadDataFromNetwork calls.
     */
    private Set<String> eventIds;

    /**
     * Constructor used for getting all events in session's calendars
     */
    public GetEventsRequest() {
        super(EventsList.class);
    }

    /**
     * This request gets the events with the given IDs
     * 
     * @param eventIds
     *            the IDs of the events to be retrieved
     */
    public GetEventsRequest(@NonNull Set<String> eventIds) {
        super(EventsList.class);
        // An empty set is rejected because loadDataFromNetwork would treat it as a request for all
        // events.
        if (eventIds.isEmpty()) {
            throw new IllegalArgumentException(
                    "Must supply at least one ID of the events to be retrieved");
        }

        this.eventIds = eventIds;
    }

    @Override
    public EventsList loadDataFromNetwork() throws Exception {
        EventsListApiResponse result;

        if (this.eventIds != null && this.eventIds.size() > 0) {
            result = this.getEventsByIds();
        } else {
            result = this.getAllEvents();
        }

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get events! Error code: %d, error message: %s",
                    result.errorCode, result.errorMessage);
            // The same non-empty test picks the API name, so the exception names getEventsById or
            // getEvents to match the call that was made.
            throw new TokKnoxApiException(
                    this.eventIds != null && this.eventIds.size() > 0 ? GET_EVENTS_BY_ID_API_NAME
                            : GET_ALL_EVENTS_API_NAME, result.errorCode, result.errorMessage);
        }

        EventsList events;

        if (result.events != null) {
            events = result.events;
        } else {
            // A successful reply without events is logged and turned into an empty list rather
            // than null.
            TokKnoxLog.w(TAG, "Missing events attribute in API response");
            events = new EventsList(0);
        }

        return events;
    }

    /**
     * Sends the IDs as a JSON array string: a set holding a and b becomes ["a","b"] in set
     * iteration order.
     */
    private EventsListApiResponse getEventsByIds() throws Exception {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        JSONArray arr = new JSONArray();
        for (String id : this.eventIds) {
            arr.put(id);
        }
        formBuilder.add("eventIds", arr.toString());

        final Request.Builder builder = new Request.Builder()
                .url(this.serverBaseUrl + GET_EVENTS_BY_ID_API_NAME)
                .post(formBuilder.build());
        final Request request = this.decorateRequest(builder).build();
        final Response response = this.getOkHttpClient().newCall(request).execute();
        // Only a 2xx status is parsed here; the status field inside the body is checked by
        // loadDataFromNetwork.
        if (response.isSuccessful()) {

            return this.getGson().fromJson(response.body().charStream(),
                    EventsListApiResponse.class);
        }

        // The unread body is closed to release the connection before the IOException naming the
        // method, response and URL is thrown.
        response.body().close();
        throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                request.method(), response, request.urlString()));
    }

    /**
     * Posts an empty body with no media type; the parsed reply is returned whatever its status
     * field says.
     */
    private EventsListApiResponse getAllEvents() throws Exception {
        final Request.Builder builder = new Request.Builder()
                .url(this.serverBaseUrl + GET_ALL_EVENTS_API_NAME)
                .post(RequestBody.create(null, new byte[0]));
        final Request request = this.decorateRequest(builder).build();
        final Response response = this.getOkHttpClient().newCall(request).execute();
        if (response.isSuccessful()) {
            return this.getGson().fromJson(response.body().charStream(),
                    EventsListApiResponse.class);
        }

        // Same failure path as getEventsByIds: close the unread body, then throw an IOException
        // naming the method, response and URL.
        response.body().close();
        throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                request.method(), response, request.urlString()));
    }

    /**
     * Adds the session's authentication string as a Cookie header when present, otherwise only
     * logs a warning. User-Agent is set with header(), which replaces any earlier value, and only
     * when it is not blank.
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
}
