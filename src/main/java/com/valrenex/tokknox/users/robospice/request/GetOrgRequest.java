/*
 * Fetches one organization by id from the queryOrgs endpoint. The id is posted as a one-element
 * JSON array in a form field. loadDataFromNetwork parses the reply as an organization list, treats
 * an empty list as not found and returns the first entry. Before returning, it asks OrgHistory
 * whether the organization's last-modified time counts as an update; if it does, the cached org
 * icon is removed and the new time is recorded. A failed API result becomes a TokKnoxApiException
 * carrying the server's error code and message.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.robospice.model.OrganizationListApiResponse;
import com.valrenex.tokknox.users.utils.OrgHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.joda.time.DateTime;

public class GetOrgRequest extends TokKnoxApiRequest<Organization> {

    private static final String API_NAME = "queryOrgs";

    private static final String TAG = "GetOrgRequest";

    private String id;
    private Context context;

    public GetOrgRequest(@NonNull Context context, @NonNull String id) {
        super(Organization.class);
        this.id = id;
        // Only the application context is kept, so a request that outlives its screen does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The endpoint takes a list of ids, so the single id is written as a JSON array string,
        // e.g. id abc is sent as orgIds=["abc"].
        RequestBody formBody = new FormEncodingBuilder()
                .add("orgIds", String.format("[\"%s\"]", this.id))
                .build();

        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public Organization loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        OrganizationListApiResponse result = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);

        if (result.isSucceeded()) {
            OrganizationList orgs = result.getOrgs();

            // A successful reply with no organizations is reported as code 404 with a null
            // message, through the same exception type as server errors, so callers handle both
            // cases alike.
            if (orgs.isEmpty()) {
                TokKnoxLog.e(TAG, "Organization with ID %s not found.", this.id);
                throw new TokKnoxApiException(API_NAME, 404, null);
            }

            // Only the first entry is used and any further entries are ignored.
            Organization o = orgs.get(0);

            //Removes cached logo if necessary
            DateTime lastModified = o.getLastModified();
            OrgHistory history = OrgHistory.getInstance(context);

            // The history lookup uses the id this request was built with, not the id read back
            // from the returned organization.
            if(history.hasUpdated(this.id, lastModified)) {
                //Removes the cached thumbnails of this org
                ThumbnailUtils.removeOrgIconCache(context, this.id);
                TokKnoxLog.i(TAG, "Organization with ID %s has new last modified time set to %s. Removed its cached icon.", this.id, lastModified);
                // The new time is stored only after the cached icon has been removed, so later
                // fetches compare against it.
                history.update(this.id, lastModified);
            }

            return o;
        } else {
            TokKnoxLog.e(TAG, "Failed to get info of organization with ID %s! Error code: %d, error message: %s", this.id, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
    }

}
