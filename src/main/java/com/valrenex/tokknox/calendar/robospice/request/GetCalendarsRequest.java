/*
 * Fetches the calendars available to a session from the getCalendars API. buildRequest posts an
 * empty body, and loadDataFromNetwork parses the reply into CalendarsListResponse and returns its
 * calendars. createCacheKey builds a per-user, per-organization key from the current session.
 */
package com.valrenex.tokknox.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * The get calendars API request. This is the wrapper around the getCalendars
 * server API. It returns a CalendarsList object.
 * 
 */
public class GetCalendarsRequest extends TokKnoxApiRequest<CalendarsList> {

    private static final String API_NAME = "getCalendars";
    private static final String TAG = "CalendarApi";

    /**
     * Constructor
     */
    public GetCalendarsRequest(@NonNull Session session) {
        super(CalendarsList.class, session);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The API takes no parameters, so an empty body with no media type is posted.
        builder.url(this.serverBaseUrl + API_NAME).post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public CalendarsList loadDataFromNetwork() throws Exception {
        Response response = this.executeRequest();
        CalendarsListResponse result;

        result = this.getGson().fromJson(response.body().charStream(), CalendarsListResponse.class);

        // A failed status is logged and raised as TokKnoxApiException under the getCalendars name.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get calendars! Error code: %d, error message: %s",
                    result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }

        // A reply without calendars gives an empty CalendarsList instead of null.
        return result.calendars == null ? new CalendarsList(0) : result.calendars;
    }

    /**
     * Builds "userId_orgId" from the current session, for example user 42 in org 7 gives "42_7",
     * so cached results stay separate per user and organization.
     */
    public static Object createCacheKey() {
        Session session = Session.getCurrent();
        return String.format("%s_%s", session.getUserId(), session.getOrgId());
    }

    /**
     * Reply shape: the ApiResponse status fields plus the calendars list.
     */
    private static class CalendarsListResponse extends ApiResponse {
        public CalendarsList calendars;
    }
}
