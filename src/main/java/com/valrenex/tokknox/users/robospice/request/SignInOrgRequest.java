/*
 * Switches an existing Session into an organization through three POSTs made in order on one
 * client: sign in to the org, query that org's details, then fetch the user's info to get the
 * role. Every request carries the session cookie and User-Agent added by decorateRequest. An HTTP
 * failure throws IOException, and an unsuccessful response body throws TokKnoxApiException. The
 * org details and role are written into the inherited session, and that same object is returned.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.OrganizationListApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SignInOrgRequest extends TokKnoxApiRequest<Session> {
    private static final String TAG = "SignInOrgReq";

    private static final String SIGN_IN_ORG_API_NAME = "signInToOrg";
    private static final String QUERY_ORG_API_NAME = "queryOrgs";
    private static final String USER_INFO_API_NAME = "getUserInfo";

    private final String orgId;

    public SignInOrgRequest(@NonNull Session session, @NonNull String orgId) {
        super(Session.class, session);

        this.orgId = orgId;
    }

    @Override
    public Session loadDataFromNetwork() throws Exception {
        OkHttpClient client = getOkHttpClient();

        RequestBody body = new FormEncodingBuilder().add("orgId", orgId).build();
        Request.Builder builder = new Request.Builder()
                .url(serverBaseUrl + SIGN_IN_ORG_API_NAME)
                .post(body);
        // Requests are built here directly rather than through buildRequest, so decorateRequest
        // must be applied to each one to attach the cookie.
        Request request = decorateRequest(builder).build();

        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // The unread body is closed before throwing so the connection is released.
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "User %s failed to sign in to organization with ID %s! Error code: %d, " +
                            "error message: %s",
                    session.getUsername(), orgId, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(SIGN_IN_ORG_API_NAME, result.errorCode,
                    result.errorMessage);
        }

        body = new FormEncodingBuilder()
                .add("orgIds", String.format("[\"%s\"]", orgId))
                .add("returnIcon", "0")
                .build();
        builder = new Request.Builder().url(serverBaseUrl + QUERY_ORG_API_NAME).post(body);
        request = decorateRequest(builder).build();

        response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        OrganizationListApiResponse orgResult = getGson().fromJson(response.body().charStream(),
                OrganizationListApiResponse.class);
        // An empty org list counts as a failure even when the call succeeded, because the org's
        // details are needed below.
        if (!orgResult.isSucceeded() || orgResult.getOrgs().isEmpty()) {
            TokKnoxLog.e(TAG, "User %s failed to retrieve signed-in org information of org with ID %s! " +
                            "Error code: %d, error message: %s",
                    session.getUsername(), orgId, orgResult.errorCode, orgResult.errorMessage);
            throw new TokKnoxApiException(QUERY_ORG_API_NAME, orgResult.errorCode,
                    orgResult.errorMessage);
        }

        // Only the first returned org is used; the query asked for just one ID.
        Organization org = orgResult.getOrgs().get(0);
        // The tournament flag is stored as an int, 1 for true and 0 for false.
        session.setOrgInformation(orgId, org.getDisplayName(), org.getData(),
                org.getExtras().tournament ? 1 : 0, org.getLastModified());

        body = new FormEncodingBuilder()
                .add("email", session.getUsername())
                .add("returnPicture", "false")
                .build();
        builder = new Request.Builder().url(serverBaseUrl + USER_INFO_API_NAME).post(body);
        request = decorateRequest(builder).build();

        response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        GetUserInfoResponse infoResult = getGson().fromJson(response.body().charStream(),
                GetUserInfoResponse.class);
        if (!infoResult.isSucceeded()) {
            TokKnoxLog.e(TAG, "User %s failed to retrieve org-specific information from org with " +
                            "ID %s! Error code: %d, error message: %s",
                    session.getUsername(), orgId, infoResult.errorCode, infoResult.errorMessage);
            throw new TokKnoxApiException(USER_INFO_API_NAME, infoResult.errorCode, infoResult.errorMessage);
        }
        // The role comes from the user-info call made after sign-in; a missing key leaves it null.
        session.setRole(infoResult.role);

        return session;
    }

    /**
     * Adds the session's authentication parameters as the Cookie header; if they are missing it
     * logs a warning and still sends the request. User-Agent is set with header(), which replaces
     * any existing value, and is set only when not blank.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        String cookiesStr = session.getAuthenticationParameters();
        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!",
                    session.getUsername());
        }
        if (StringUtils.isNotBlank(userAgent)) {
            builder.header("User-Agent", userAgent);
        }
        return builder;
    }

    /**
     * Only the role is read from user info here, so only that field is declared; Gson ignores the
     * other keys.
     */
    private static class GetUserInfoResponse extends ApiResponse {
        public String role;
    }
}
