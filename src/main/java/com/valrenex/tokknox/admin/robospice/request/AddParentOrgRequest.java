/*
 * Creates a top-level org for the given admin email and returns the org the server reports. Unlike
 * the child-org request, the org data is serialized by Gson from a Data object holding the sports
 * type plus the optional state and city. The admin email is sent under both "email" and
 * "adminEmail". Failures, including a successful reply without an org, are raised as
 * TokKnoxApiException.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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

public class AddParentOrgRequest extends TokKnoxApiRequest<Organization>
{
    private static final String API_NAME = "adminAddOrg";

    private final String adminEmail;
    private final String type;
    private final String displayName;
    private final String state;
    private final String city;

    public AddParentOrgRequest(@NonNull AdminSession session, @NonNull String adminEmail, @NonNull String type, @NonNull String displayName, @Nullable String state, @Nullable String city)
    {
        super(Organization.class, session);
        this.adminEmail = adminEmail;
        this.type = type;
        this.displayName = displayName;
        this.state = state;
        this.city = city;
    }

    @Override
    protected void buildRequest(Request.Builder builder)
    {
        // Serializing through Gson escapes quotes in the values, so a type, state or city
        // containing a quote still yields valid JSON.
        Data data = new Data();
        data.sportsType = type;
        data.state=this.state;
        data.city=this.city;

        RequestBody formBody = new FormEncodingBuilder()
                .add("email", this.adminEmail)
                .add("adminEmail", this.adminEmail)
                .add("name", String.format("%s_%s:%s", this.adminEmail, this.type, UUID.randomUUID()))
                .add("displayName", this.displayName)
                .add("description", this.displayName)
                .add("orgData", getGson().toJson(data))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public Organization loadDataFromNetwork() throws Exception
    {
        Response response = executeRequest();
        AddParentOrgResponse result = getGson().fromJson(response.body().charStream(), AddParentOrgResponse.class);

        if (!result.isSucceeded())
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);

        if (result.org == null)
            throw new TokKnoxApiException(API_NAME, 500, "Missing org in response");

        return result.org;
    }

    /**
     * The field names become the JSON keys of orgData, so renaming one changes what the server
     * receives.
     */
    private static class Data
    {
        public String sportsType;
        public String state;
        public String city;
    }

    private static class AddParentOrgResponse extends ApiResponse
    {
        public Organization org;
    }
}
