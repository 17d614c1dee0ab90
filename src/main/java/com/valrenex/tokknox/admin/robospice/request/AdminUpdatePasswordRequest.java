/*
 * Posts an email and a new password as a form to the admin update-password endpoint under the
 * current admin session, and returns the parsed generic response.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class AdminUpdatePasswordRequest extends TokKnoxApiRequest<ApiResponse>
{
    private static final String API_NAME = "adminUpdatePassword";

    private final String email;
    private final String password;

    /**
     * Both values are sent as given, with no trimming and no blank check.
     */
    public AdminUpdatePasswordRequest(@NonNull AdminSession session, @NonNull String email, @NonNull String password)
    {
        super(ApiResponse.class, session);
        this.email = email;
        this.password = password;
    }

    @Override
    protected void buildRequest(Request.Builder builder)
    {
        RequestBody formBody = new FormEncodingBuilder()
                .add("email", this.email)
                .add("password", this.password)
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception
    {
        // The success flag is not checked here; a server-side failure returns normally, so callers
        // must inspect isSucceeded and the error fields.
        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }
}
