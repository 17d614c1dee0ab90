/*
 * Fetches an org's alert group details with three POST calls made in order on one request: look up
 * the org to find its alert group ID, fetch that group, then list the groups the user may view.
 * The steps share state through two fields. buildRequest reads currentApi to pick the form body
 * and URL, and the second call sends orgAlertGroupId. A response that is not succeeded throws
 * TokKnoxApiException and ends the chain. A missing group ID stops it before the second call.
 */
package com.valrenex.firsttouch.alerts.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.robospice.AlertGroupsInfo;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.robospice.model.GroupsListResponse;
import com.valrenex.tokknox.users.robospice.model.OrganizationListApiResponse;
import com.valrenex.tokknox.users.robospice.request.GetGroupRequest;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Collections;
import java.util.List;

/**
 * A SpiceRequest for getting Alert groups for an org.<br>
 * This request will get the following:
 * <ul>
 * <li>The org's alert group ID from the {@link Organization} - this is obtained using OM API <code>queryOrgs</code> via this request.</li>
 * <li>The current org's alert group {@link Group} - this is obtained using OM API <code>getGroupInfo</code> via this request.</li>
 * <li>Alert groups that the current user is allowed to view - this is obtained using OM API <code>listAllGroup</code> via this request.</li>
 * </ul>
 */
public class GetAlertGroupsRequest extends TokKnoxApiRequest<AlertGroupsInfo> {

    private static final String GET_ORGS_API_NAME = "queryOrgs";

    private static final String GET_GROUP_API_NAME = "getGroupInfo";

    private static final String LIST_GROUPS_API_NAME = "listAllGroup";

    private String orgId;

    /**
     * Filled by the first call and read by buildRequest for the getGroupInfo body; null until
     * then.
     */
    private String orgAlertGroupId;

    /**
     * Name of the API being called; each step sets it before executeRequest, and it is appended to
     * the base URL.
     */
    private String currentApi;

    public GetAlertGroupsRequest(@NonNull String orgId) {
        super(AlertGroupsInfo.class);
        this.orgId = orgId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {

        RequestBody formBody = null;

        if (GET_ORGS_API_NAME.equals(currentApi)) {
            // The org IDs go as a JSON array string, so one ID 42 becomes the value ["42"].
            formBody = new FormEncodingBuilder().add("orgIds", String.format("[\"%s\"]", orgId)).build();
        } else if (GET_GROUP_API_NAME.equals(currentApi)) {
            formBody = new FormEncodingBuilder().add("groupId", orgAlertGroupId).add("returnPicture", "false").build();
        }

        // listAllGroup sends no form fields, so an empty body is posted instead of none.
        if (formBody == null) {
            formBody = RequestBody.create(null, new byte[0]);
        }

        builder.url(serverBaseUrl + currentApi).post(formBody);
    }

    @Override
    public AlertGroupsInfo loadDataFromNetwork() throws Exception {

        // Must run first, because getOrgAlertGroup sends the ID stored here.
        orgAlertGroupId = getOrgAlertGroupId();

        if (orgAlertGroupId == null) {
            throw new Exception(String.format("Alert Group ID missing in org with ID %s", orgId));
        }

        // Java evaluates arguments left to right, so getGroupInfo is called before listAllGroup.
        return new AlertGroupsInfo(getOrgAlertGroup(), getAlertGroups());
    }

    private String getOrgAlertGroupId() throws Exception {

        currentApi = GET_ORGS_API_NAME;

        Response response = executeRequest();

        OrganizationListApiResponse result = getGson().fromJson(response.body().charStream(), OrganizationListApiResponse.class);

        if (!result.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }

        OrganizationList orgs = result.getOrgs();
        String groupId = null;

        // Only a reply with exactly one org yields an ID; zero or several orgs leave it null,
        // which loadDataFromNetwork turns into an exception.
        if (1 == orgs.size()) {
            Organization.Data data = orgs.get(0).getData();
            if (data != null) {
                groupId = data.alertGroupId;
            }
        }

        return groupId;
    }

    private Group getOrgAlertGroup() throws Exception {

        currentApi = GET_GROUP_API_NAME;

        Response response = executeRequest();

        GetGroupRequest.GroupApiResponse result = getGson().fromJson(response.body().charStream(), GetGroupRequest.GroupApiResponse.class);

        if (!result.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }

        // The parsed response is itself a Group and is returned as the org's alert group.
        return result;
    }

    private List<Group> getAlertGroups() throws Exception {

        currentApi = LIST_GROUPS_API_NAME;

        Response response = executeRequest();

        GroupsListResponse result = getGson().fromJson(response.body().charStream(), GroupsListResponse.class);

        if (!result.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }

        // A reply with no groups field gives an empty list rather than null.
        return result.groups != null ? result.groups : Collections.<Group>emptyList();
    }

}
