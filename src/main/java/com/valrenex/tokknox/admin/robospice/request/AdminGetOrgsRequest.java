/*
 * Posts an empty request to the admin get-orgs endpoint and collects the ids of the returned orgs
 * into a StringSet, throwing TokKnoxApiException when the reply reports failure.
 */
package com.valrenex.tokknox.admin.robospice.request;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.robospice.response.AdminGetOrgsResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.StringSet;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class AdminGetOrgsRequest extends TokKnoxApiRequest<StringSet>
{
    public AdminGetOrgsRequest(AdminSession session)
    {
        super(StringSet.class, session);
    }

    @Override
    protected void buildRequest(Request.Builder requestBuilder)
    {
        // OkHttp requires a body for a POST, so a zero-byte body with no media type is sent.
        requestBuilder.url(this.serverBaseUrl + "adminGetOrgs").post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception
    {
        AdminGetOrgsResponse response = this.getGson()
                .fromJson(this.executeRequest().body().charStream(), AdminGetOrgsResponse.class);
        if(!response.isSucceeded()) {
            throw new TokKnoxApiException("adminGetOrgs", response.errorCode, response.errorMessage);
        } else {
            StringSet result = new StringSet();

            for (AdminGetOrgsResponse.Org o : response.getOrgs()) {
                String orgId = o.getId();
                // Orgs whose id is null, empty or only whitespace are skipped, so orgs with ids
                // "a", " " and "b" yield just "a" and "b".
                if(StringUtils.isNotBlank(orgId)) {
                    result.add(orgId);
                }
            }

            return result;
        }
    }
}
