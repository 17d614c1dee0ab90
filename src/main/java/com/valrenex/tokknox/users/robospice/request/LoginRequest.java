/*
 * Logs a user in and builds a Session from three form-encoded POSTs sent in a fixed order on one
 * OkHttpClient: login, then an optional device-token registration, then a user-info lookup. The
 * session cookie taken from the login response's Set-Cookie headers goes out as the Cookie header
 * on the two later calls. An HTTP failure or an unsuccessful ApiResponse from login or user info
 * throws TokKnoxApiException, while a failed device registration only logs. A dedicated retry
 * policy is swapped in for the login stage and gives up at once when the server rejects the
 * credentials.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;

public class LoginRequest extends TokKnoxApiRequest<Session> {
    private static final String TAG = "LoginRequest";

    /**
     * Instance field rather than static, because LoginRequestRetryPolicy mutates its own counters,
     * so each login request keeps its own retry budget.
     */
    private final RetryPolicy LOGIN_REQUEST_RETRY_POLICY = new LoginRequestRetryPolicy();

    private static final String LOGIN_API_NAME = "login";
    private static final String REG_DEVICE_API_NAME = "setPhoneId";
    private static final String USER_INFO_API_NAME = "getUserInfo";
    private static final String CONNECTION_ID_NAME = "connect.sid";

    private String username;
    private String password;
    private DeviceTokenStore deviceTokenStore;

    public LoginRequest(@NonNull DeviceTokenStore deviceTokenStore, @NonNull String username,
                        @NonNull String password) {
        // No session exists before login, so null is passed; the cast selects the superclass
        // constructor overload that takes a Session.
        super(Session.class, (Session) null);
        this.deviceTokenStore = deviceTokenStore;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("email", username)
                .add("password", password)
                .build();
        // The API name is appended directly to serverBaseUrl, so any path separator must already
        // be part of the base URL.
        builder.url(serverBaseUrl + LOGIN_API_NAME).post(requestBody);
    }

    @Override
    public Session loadDataFromNetwork() throws Exception {
        OkHttpClient client = getOkHttpClient();

        Request request = createRequest();
        // The current policy is saved so it can be put back once the login call has succeeded; the
        // later device and user-info stages then run under the saved policy.
        RetryPolicy savedRetryPolicy = getRetryPolicy();
        setRetryPolicy(LOGIN_REQUEST_RETRY_POLICY);

        // Executes synchronously on the calling thread; each stage below reuses the same client.
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            String errMsg = String.format("Unexpected HTTP response code %s of API %s",
                    response, LOGIN_API_NAME);
            TokKnoxLog.e(TAG, "Failed to login: " + errMsg);
            // The body is closed before throwing so the connection is released; on success the
            // body is consumed by Gson instead.
            response.body().close();
            throw new TokKnoxApiException(LOGIN_API_NAME, response.code(), errMsg);
        }

        ApiResponse resp = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        if (!resp.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to login. Username: %s, error code: %d, error message: %s",
                    username, resp.errorCode, resp.errorMessage);
            // The server's error message travels in the exception, where LoginRequestRetryPolicy
            // inspects it to decide whether to retry.
            throw new TokKnoxApiException(LOGIN_API_NAME, resp.errorCode, resp.errorMessage);
        }

        // Yields "connect.sid=<value>" or null; this string is the Cookie header for both
        // follow-up calls.
        String cookies = getConnectionId(response.headers("Set-Cookie"));
        if (cookies == null) {
            TokKnoxLog.e(TAG, "Missing cookies in login response of user %s!", username);
            throw new TokKnoxApiException(LOGIN_API_NAME, resp.errorCode, resp.errorMessage);
        }

        setRetryPolicy(savedRetryPolicy);

        // A failure to read the device token is logged and swallowed, so login still completes
        // without push registration.
        String gcmId = null;
        try {
            gcmId = deviceTokenStore.getToken();
        } catch (Exception e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "Failed to obtain device token. Push notification will be unavailable.");
        }
        if (gcmId != null) {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("deviceType", "android")
                    .add("deviceId", gcmId)
                    .add("appId", deviceTokenStore.getAppId())
                    .add("appVersion", deviceTokenStore.getAppVersion())
                    .add("features", "[\"alert\", \"video\", \"document\"]")
                    .build();
            request = new Request.Builder().url(serverBaseUrl + REG_DEVICE_API_NAME)
                    .post(requestBody)
                    .addHeader("Cookie", cookies)
                    .addHeader("User-Agent", userAgent)
                    .build();

            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                String errMsg = String.format("Unexpected HTTP response code %s of API %s",
                        response, REG_DEVICE_API_NAME);
                TokKnoxLog.e(TAG, "Failed to login: " + errMsg);
                response.body().close();
                throw new TokKnoxApiException(REG_DEVICE_API_NAME, response.code(), errMsg);
            }

            // A server-side rejection here only warns; login goes on to the user-info stage.
            resp = getGson().fromJson(response.body().charStream(), ApiResponse.class);
            if (!resp.isSucceeded()) {
                TokKnoxLog.w(TAG, "Failed to register device ID with server. Push notification may not be available!");
            }
        }

        RequestBody requestBody = new FormEncodingBuilder()
                .add("email", username)
                .add("returnPicture", "false")
                .build();
        request = new Request.Builder().url(serverBaseUrl + USER_INFO_API_NAME)
                .post(requestBody)
                .addHeader("Cookie", cookies)
                .addHeader("User-Agent", userAgent)
                .build();

        response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            String errMsg = String.format("Unexpected HTTP response code %s of API %s",
                    response, USER_INFO_API_NAME);
            TokKnoxLog.e(TAG, "Failed to login: " + errMsg);
            response.body().close();
            throw new TokKnoxApiException(USER_INFO_API_NAME, response.code(), errMsg);
        }

        // Parsed into the private subclass so userId, the name fields and changePassword are read
        // alongside the standard success and error fields.
        GetUserInfoResponse infoResp = getGson().fromJson(response.body().charStream(),
                GetUserInfoResponse.class);
        if (!infoResp.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get user info. Username: %s, error code: %d, error message: %s",
                    username, infoResp.errorCode, infoResp.errorMessage);
            throw new TokKnoxApiException(USER_INFO_API_NAME, infoResp.errorCode, infoResp.errorMessage);
        }
        // Rejects a userId that is null, empty or whitespace only, since the Session cannot be
        // built without it.
        if (!StringUtils.isNotBlank(infoResp.userId)) {
            TokKnoxLog.e(TAG, "Missing userId field in %s response of user %s!",
                    USER_INFO_API_NAME, username);
            throw new TokKnoxApiException(USER_INFO_API_NAME, resp.errorCode, resp.errorMessage);
        }

        // The cookie string from the login stage is handed to the Session together with the user
        // ID and the formatted name.
        Session session = new Session(infoResp.userId, username,
                UserFormatter.formatName(infoResp.displayName, infoResp.firstName, infoResp.lastName,
                        username), cookies);
        session.setRequiredToChangePassword(infoResp.changePassword);
        return session;
    }

    /**
     * Walks the Set-Cookie values in order and parses each into header elements; for
     * "connect.sid=abc; Path=/" the element is named connect.sid with value abc, so the result is
     * "connect.sid=abc". A null list or no matching element gives null.
     */
    private static String getConnectionId(List<String> cookies) {
        String id = null;

        if (cookies != null) {
            // The id == null test ends the outer loop at the first match, because the break below
            // only leaves the inner loop.
            for (int i = 0, n = cookies.size(); id == null && i < n; i++) {
                String header = cookies.get(i);
                BasicHeader setCookieHdr = new BasicHeader("Set-Cookie", header);
                try {
                    HeaderElement[] elements = setCookieHdr.getElements();
                    if (elements != null) {
                        for (HeaderElement ele : elements) {
                            if (CONNECTION_ID_NAME.equalsIgnoreCase(ele.getName())) {
                                id = ele.getValue();
                                break;
                            }
                        }
                    }
                } catch (ParseException e) {
                    TokKnoxLog.e(TAG, "Failed to parse Set-Cookie header value %s. Exception: %s",
                            header, e);
                }
            }
        }

        // The cookie name is written from the constant, so the result uses that casing even if the
        // server's differed.
        return id != null ? CONNECTION_ID_NAME + "=" + id : null;
    }

    /**
     * Gson fills these public fields by matching JSON keys; absent keys leave them null or false.
     */
    private static class GetUserInfoResponse extends ApiResponse {
        public String userId;
        public String firstName;
        public String lastName;
        public String displayName;
        public boolean changePassword;
    }

    /**
     * Starts with 3 retries and a 2500 ms delay, and each retry call decrements the count: 3, 2,
     * 1, 0.
     */
    private static class LoginRequestRetryPolicy implements RetryPolicy {
        private int retryCount = 3;
        private long delayBeforeRetry = 2500;

        @Override
        public void retry(SpiceException e) {
            if (e != null) {
                Throwable cause = e.getCause();
                // Only a TokKnoxApiException cause carries the server's error message checked
                // below.
                if (cause != null && cause instanceof TokKnoxApiException) {
                    TokKnoxApiException apiEx = (TokKnoxApiException) cause;
                    // The comparison ignores case, and both values are handled null-safely by
                    // StringUtils.
                    if (StringUtils.equalsIgnoreCase(apiEx.getErrorMessage(),
                            "Email and Password do not match")) {
                        // Don't retry if the login credentials are rejected by the server.
                        retryCount = 0;
                        delayBeforeRetry = 0;
                        return;
                    }
                }
            }
            // Any other failure uses up one retry.
            retryCount--;
            delayBeforeRetry *= 1.0f;
        }

        @Override
        public long getDelayBeforeRetry() {
            return delayBeforeRetry;
        }

        @Override
        public int getRetryCount() {
            return retryCount;
        }
    }
}
