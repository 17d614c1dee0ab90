/*
 * Sends an email, a new password and a reset code to the password-reset endpoint in one form POST
 * and returns the parsed ApiResponse unchanged. A server-side rejection is only logged, not
 * thrown, so callers must check isSucceeded on the result themselves.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class ResetPasswordRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String TAG = "ResetPwdReq";
    private static final String API_NAME = "resetUserPassword";

    private String email;
    private String password;
    private String code;

    public ResetPasswordRequest(@NonNull String email, @NonNull String password,
                                @NonNull String code) {
        // No signed-in session exists for a password reset; the cast picks the Session-typed
        // constructor overload for the null.
        super(ApiResponse.class, (Session) null);
        this.email = email;
        this.password = password;
        this.code = code;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder()
                .add("email", email)
                .add("password", password)
                .add("code", code)
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        // The response is returned whether or not it succeeded; this branch only adds a log entry.
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to reset password of email %s! Error code: %d, error " +
                            "message: %s",
                    email, result.errorCode, result.errorMessage);
        }
        return result;
    }
}
