/*
 * Ends the admin session by posting an empty body to the admin logout endpoint, then returns the
 * parsed response without checking its success flag.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class AdminLogOutRequest extends TokKnoxApiRequest<ApiResponse>
{
    public AdminLogOutRequest(@NonNull AdminSession session)
    {
        super(ApiResponse.class, session);
    }

    @Override
    protected void buildRequest(Request.Builder requestBuilder)
    {
        requestBuilder.url(this.serverBaseUrl + "adminLogout").post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception
    {
        // An API-level failure comes back as a normal response, so callers must read isSucceeded.
        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }
}
