/*
 * Posts a new admin's first and last name, email and phone number as a form to the admin add-user
 * endpoint, and returns the server's generic response as parsed.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class RegisterAdminUserRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String API_NAME = "adminAddUser";

    private String firstName;
    private String lastName;
    private String email;
    private String phone;

    public RegisterAdminUserRequest(@NonNull String firstName, @NonNull String lastName, @NonNull String email, @NonNull String phone) {
        // No admin session is passed; as with login, registration is sent without one.
        super(ApiResponse.class, (AdminSession) null);
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("firstName", this.firstName)
                .add("lastName", this.lastName)
                .add("email", this.email)
                .add("phoneNumber", this.phone)
                .build();
        builder.url(this.serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // A failure comes back as a normal response rather than an exception, so callers read
        // isSucceeded and the error fields.
        return this.getGson().fromJson(this.executeRequest().body().charStream(), ApiResponse.class);
    }
}
