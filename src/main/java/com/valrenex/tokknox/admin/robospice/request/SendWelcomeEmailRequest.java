/*
 * Asks the server, under the given admin session, to send the welcome email by posting an empty
 * body to its endpoint, and returns the parsed response.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class SendWelcomeEmailRequest extends TokKnoxApiRequest<ApiResponse> {
    public SendWelcomeEmailRequest(@NonNull AdminSession session) {
        super(ApiResponse.class, session);
    }

    @Override
    protected void buildRequest(Request.Builder requestBuilder) {
        // The zero-byte body is needed because OkHttp rejects a POST without a body; no parameters
        // accompany the call except the session.
        requestBuilder.url(this.serverBaseUrl + "adminSendWelcomeEmail").post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        return getGson().fromJson(this.executeRequest().body().charStream(), ApiResponse.class);
    }
}
