/*
 * Asks the server to send a password reset code to an email address with one form POST and returns
 * the parsed ApiResponse as is. A rejection is logged but not thrown, so the caller decides what
 * to do based on isSucceeded.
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

public class SendPasswordResetCodeRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String TAG = "SendPwdResetCodeReq";
    private static final String API_NAME =  "sendResetCode";

    private String email;

    public SendPasswordResetCodeRequest(@NonNull String email) {
        // There is no session before a reset, so null is passed, and the cast selects the overload
        // that takes a Session.
        super(ApiResponse.class, (Session) null);
        this.email = email;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder()
                .add("email", email)
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to send password reset code to email %s! Error code: %d, " +
                            "error message: %s",
                    email, result.errorCode, result.errorMessage);
        }
        return result;
    }
}
