/*
 * Signs the current session out in two sequential HTTP calls, both built here and executed
 * synchronously on the OkHttp client. First, if a device push token can be read, it is
 * unregistered through removePhoneId. Then the logout endpoint is called. Both calls get the
 * session cookie and user agent from decorateRequest. A failure to read the token or a failed
 * unregistration result is only logged, but a non-2xx HTTP status on either call throws
 * IOException. A non-2xx status during unregistration therefore means logout is never attempted.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class LogOutRequest extends TokKnoxApiRequest<ApiResponse> {

    private static final String LOG_OUT_API_NAME = "logout";

    private static final String UNREG_DEVICE_API_NAME = "removePhoneId";

    private static final String TAG = "LogOutRequest";

    private DeviceTokenStore deviceTokenStore;

    public LogOutRequest(@NonNull DeviceTokenStore deviceTokenStore) {
        super(ApiResponse.class);
        this.deviceTokenStore = deviceTokenStore;
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // Step 1: use the device ID to unregister with server backend
        String gcmId = null;
        // Any exception from the token store is caught and logged, so a missing token does not
        // stop the logout itself.
        try {
            gcmId = this.deviceTokenStore.getToken();
        } catch (Exception e) {
            e.printStackTrace();
            TokKnoxLog.w(TAG, "Failed to obtain device token. Device may continue to receive push notification after sign-out.");
        }
        // Without a token there is nothing to unregister, and control goes straight to step 2.
        if (gcmId != null) {
            RequestBody formBody = new FormEncodingBuilder()
                    .add("deviceType", "android")
                    .add("deviceId", gcmId)
                    .build();

            Request request = decorateRequest(new Request.Builder()
                    .url(this.serverBaseUrl + UNREG_DEVICE_API_NAME)
                    .post(formBody))
                    .build();

            Response response = this.getOkHttpClient().newCall(request).execute();
            // isSuccessful covers HTTP 2xx only; an API-level failure inside a 2xx reply is logged
            // here and logout still proceeds.
            if (response.isSuccessful()) {
                ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
                if (result.isSucceeded()) {
                    TokKnoxLog.i(TAG, "Device unregistered with server.");
                } else {
                    TokKnoxLog.w(TAG, "Failed to unregister device with server. May continue to receive push notification after log-out!");
                }
            } else {
                // The body is closed before throwing so the connection is released; this throw
                // also skips the logout call below.
                response.body().close();
                throw new IOException("Unexpected HTTP " + request.method() + " response code " + response + " to URL " + request.urlString());
            }
        }

        // Step 2: Log out from server.
        Request request = decorateRequest(new Request.Builder()
                .url(this.serverBaseUrl + LOG_OUT_API_NAME)
                .post(RequestBody.create(null, new byte[0])))
                .build();

        Response response = this.getOkHttpClient().newCall(request).execute();
        if (response.isSuccessful()) {
            ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
            if(result.isSucceeded()) {
                // session is the Session held by the base class; its username is used only for
                // logging.
                TokKnoxLog.i(TAG, "User %s logged out successfully.", this.session.getUsername());
                return result;
            } else {
                TokKnoxLog.e(TAG, "Failed to log out user %s! Error code: %d, error message: %s", this.session.getUsername(), result.errorCode, result.errorMessage);
                throw new TokKnoxApiException(LOG_OUT_API_NAME, result.errorCode, result.errorMessage);
            }
        } else {
            // The response body is closed so the connection is released, then the HTTP status is
            // reported as an IOException rather than an API error.
            response.body().close();
            throw new IOException("Unexpected HTTP " + request.method() + " response code " + response + " to URL " + request.urlString());
        }
    }

    /**
     * Adds the session's authentication parameters as a Cookie header, or logs a warning and sends
     * the request without one when they are null. The User-Agent is set only when it is not blank;
     * header replaces any existing value, while addHeader appends.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        String cookiesStr = this.session.getAuthenticationParameters();
        if(cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", this.session.getUsername());
        }
        if(StringUtils.isNotBlank(this.userAgent)) {
            builder.header("User-Agent", this.userAgent);
        }
        return builder;
    }
}
