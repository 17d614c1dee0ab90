/*
 * Loads the organizations of the current user from the queryUserOrgs endpoint with an empty POST
 * body. For each returned organization that OrgHistory reports as updated, the cached logo is
 * removed and the id and last-modified time are collected. The collected pairs are written back to
 * the history in one batch call before the list is returned. An unsuccessful API result throws
 * TokKnoxApiException with the server's code and message.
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
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class GetUserOrgsRequest extends TokKnoxApiRequest<OrganizationList> {
    private final static String API_NAME = "queryUserOrgs";

    private static final String TAG = "GetUserOrgsReq";

    private Context context;

    public GetUserOrgsRequest(@NonNull Context context) {
        super(OrganizationList.class);
        this.context = context.getApplicationContext();
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // No parameters are sent; the POST body is zero-length with no media type.
        builder.url(serverBaseUrl + API_NAME)
                .post(RequestBody.create(null, new byte[0]));
    }

    @Override
    public OrganizationList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        OrganizationListApiResponse result = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);

        if (result.isSucceeded()) {
            //Removes cached logo if necessary
            OrgHistory history = OrgHistory.getInstance(this.context);
            // Created lazily on the first changed organization, so no history write happens when
            // nothing changed.
            LinkedList<String> ids = null;
            LinkedList<DateTime> time = null;
            // Unlike the user list request, every organization's time is passed to hasUpdated,
            // including a null one; how a null is handled is up to OrgHistory.
            for(Organization o : result.getOrgs()) {
                DateTime lastModified = o.getLastModified();
                String orgId = o.getId();
                if(history.hasUpdated(orgId, lastModified)) {
                    //Removes the cached thumbnails of this org
                    ThumbnailUtils.removeOrgIconCache(context, orgId);
                    TokKnoxLog.i(TAG, "Organization with ID %s has new last modified time set to %s. Removed its cached logo.", orgId, lastModified);
                    if(ids == null) {
                        ids = new LinkedList<>();
                        time = new LinkedList<>();
                    }
                    // ids and time are kept in step, so entry i of each describes the same
                    // organization.
                    ids.add(orgId);
                    time.add(lastModified);
                }
            }
            if(ids != null) {
                history.update(ids, time);
            }

            // The same list that was just scanned is returned, so the caller gets every
            // organization, changed or not.
            return result.getOrgs();
        } else {
            TokKnoxLog.e(TAG, "Failed to get user's organizations! Error code: %d, error message: %s", result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
    }
}
