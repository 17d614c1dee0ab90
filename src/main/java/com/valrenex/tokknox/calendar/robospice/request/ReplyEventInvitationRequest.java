/*
 * Sends one or more replies to a single event's invitation, using one form POST per reply to the
 * endpoint named by API_NAME. Callers queue replies with addReply after construction.
 * loadDataFromNetwork then sends the queued replies in order through execute and stops at the
 * first reply whose parsed ApiResponse reports failure. Each POST carries the session's cookies
 * and the user agent set by decorateRequest, and the last parsed response is returned.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import com.google.gson.Gson;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReplyEventInvitationRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String TAG = "ReplyEventInvReq";
    private static final String API_NAME = "ReplyEventInvite";

    /**
     * These are parallel lists: index i of attendances, notes and replyAsUserIds together forms
     * one reply. All three are created on the first addReply call and grow together, so their
     * sizes always match.
     */
    private String eventId;
    private List<String> attendances;
    private List<String> notes;
    private List<String> replyAsUserIds;

    public ReplyEventInvitationRequest(String eventId) {
        super(ApiResponse.class);
        if (eventId == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        }
        this.eventId = eventId;
    }

    /**
     * Only attendance is required. The note and replyAsUserId may be null or blank, and execute
     * then leaves them out of the form.
     */
    public void addReply(String attendance, String notes, String replyAsUserId) {
        if (attendance == null) {
            throw new IllegalArgumentException("Must suppply the attendance");
        }

        if (attendances == null) {
            attendances = new ArrayList<>();
            this.notes = new ArrayList<>();
            replyAsUserIds = new ArrayList<>();
        }

        attendances.add(attendance);
        this.notes.add(notes);
        replyAsUserIds.add(replyAsUserId);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        final OkHttpClient client = getOkHttpClient();
        final Gson gson = getGson();

        ApiResponse resp = null;

        // Returns the response of the last reply sent. If every reply succeeds, that is the final
        // reply's response; after a failure it is the failing one, and the remaining replies are
        // not sent. For example, with three replies where the second fails, the third is never
        // posted.
        for (int i = 0, len = attendances.size(); i < len; i++) {
            resp = execute(client, gson, eventId, attendances.get(i), notes.get(i), replyAsUserIds.get(i));
            if (!resp.isSucceeded()) {
                TokKnoxLog.e(TAG, "Failed to reply event invitation for event ID %s! " +
                        "Error code: %d, error message: %s", eventId, resp.errorCode, resp.errorMessage);
                // error happened, stop trying
                break;
            }
        }

        return resp;
    }

    /**
     * A non-2xx HTTP status closes the body and throws IOException. A 2xx status returns the body
     * parsed as ApiResponse, whose own success flag the caller checks.
     */
    private ApiResponse execute(OkHttpClient client, Gson gson, String eventId, String attendance, String note, String replyAsUserId) throws Exception {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("eventId", eventId)
                .add("partstat", attendance);

        if (StringUtils.isNotBlank(note)) {
            formBuilder.add("xpgnnote", note);
        }

        if (StringUtils.isNotBlank(replyAsUserId)) {
            formBuilder.add("replyAsUserId", replyAsUserId);
        }

        Request request = decorateRequest(new Request.Builder()
                .url(serverBaseUrl + API_NAME)
                .post(formBuilder.build()))
                .build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format(
                "Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
        }

        return gson.fromJson(response.body().charStream(), ApiResponse.class);
    }

    /**
     * The session's authentication string goes in the Cookie header. If it is null, the request is
     * still sent without it and only a warning is logged. header() replaces any existing
     * User-Agent value, unlike addHeader.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        // Use the session's authentication cookies
        String cookiesStr = session.getAuthenticationParameters();
        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
        }

        if (StringUtils.isNotBlank(userAgent)) {
            builder.header("User-Agent", userAgent);
        }

        return builder;
    }
}
