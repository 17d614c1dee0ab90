/*
 * Posts an org id and an email-notification flag as a form to the admin activate-org endpoint
 * under the signed-in admin session, and hands back the parsed generic API response.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class ActivateOrgRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String API_NAME = "adminActivateOrg";

    private boolean notifyByEmail;
    private String orgId;

    public ActivateOrgRequest(@NonNull AdminSession session, @NonNull String orgId, boolean notifyByEmail) {
        super(ApiResponse.class, session);
        this.orgId = orgId;
        this.notifyByEmail = notifyByEmail;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The flag travels as the text "true" or "false", produced by Boolean.toString.
        RequestBody formBody = new FormEncodingBuilder()
                .add("orgId", orgId)
                .add("notify", Boolean.toString(notifyByEmail))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // The response is returned even when its success flag is false, so the caller must check
        // isSucceeded itself; an API-level failure throws nothing here.
        return this.getGson().fromJson(this.executeRequest().body().charStream(), ApiResponse.class);
    }
}
