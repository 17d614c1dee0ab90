/*
 * Creates a child org beneath a named parent org. The form carries the admin's email, a generated
 * unique name, the display name (sent again as the description) and a small JSON blob holding the
 * sports type. The reply is parsed into a response wrapper whose org is returned, and both an API
 * failure and a missing org surface as a TokKnoxApiException.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.UUID;

public class AddChildOrgRequest extends TokKnoxApiRequest<Organization> {
    private static final String API_NAME = "adminAddChildOrg";

    private String adminEmail;
    private String type;
    private String displayName;
    private String parentOrgName;


    public AddChildOrgRequest(@NonNull AdminSession session, @NonNull String adminEmail, @NonNull String type, @NonNull String displayName, @NonNull String parentOrgName) {
        super(Organization.class, session);
        this.adminEmail = adminEmail;
        this.type = type;
        this.displayName = displayName;
        this.parentOrgName = parentOrgName;

    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The name joins email, type and a random UUID: for email "coach" and type "hockey" it is
        // "coach_hockey:" plus the UUID, so each build of the request yields a different name.
        RequestBody formBody = new FormEncodingBuilder()
                .add("email", this.adminEmail)
                .add("name", String.format("%s_%s:%s", adminEmail, type, UUID.randomUUID()))
                .add("displayName", this.displayName)
                .add("parentOrgName", this.parentOrgName)
                .add("description", this.displayName)
                .add("orgData", String.format("{\"sportsType\":\"%s\"}", type))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public Organization loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        AddChildOrgResponse result = getGson().fromJson(response.body().charStream(), AddChildOrgResponse.class);

        if (!result.isSucceeded())
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);

        // A reply that reports success but carries no org becomes a 500-coded error instead of
        // returning null.
        if (result.org == null)
            throw new TokKnoxApiException(API_NAME, 500, "Missing org in response");

        return result.org;
    }


    /**
     * Adds the created org to the base response's success flag, error code and message.
     */
    private static class AddChildOrgResponse extends ApiResponse
    {
        public Organization org;
    }
}
