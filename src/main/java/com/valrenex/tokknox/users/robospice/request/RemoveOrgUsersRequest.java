/*
 * Removes one or more users from an organization with a single form POST and returns the user IDs
 * the server lists under "users" as a StringSet. One constructor takes a single ID and the other a
 * non-empty set; buildRequest sends either form as a JSON array string. A rejected request does
 * not throw: it is logged and an empty StringSet is returned.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;
import java.util.Set;

public class RemoveOrgUsersRequest extends TokKnoxApiRequest<StringSet> {
    private static final String TAG = "DelOrgUsersReq";
    private static final String API_NAME = "removeOrgUsers";

    private String orgId;
    /**
     * Exactly one of theOnlyUserId and userIds is set, depending on which constructor ran;
     * buildRequest branches on which one is non-null.
     */
    private String theOnlyUserId;
    private Set<String> userIds;

    public RemoveOrgUsersRequest(String orgId, String userId) {
        super(StringSet.class);
        if (orgId == null) {
            throw new IllegalArgumentException("Must supply the ID of the organization");
        }
        if (userId == null) {
            throw new IllegalArgumentException("Must supply the ID of the user");
        }
        this.orgId = orgId;
        theOnlyUserId = userId;
    }

    public RemoveOrgUsersRequest(String orgId, Set<String> userIds) {
        super(StringSet.class);
        if (orgId == null) {
            throw new IllegalArgumentException("Must supply the ID of the organization");
        }
        if (userIds == null || userIds.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID");
        }
        this.orgId = orgId;
        this.userIds = userIds;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder()
                .add("orgId", orgId)
                .add("userIds", theOnlyUserId != null ? String.format("[\"%s\"]", theOnlyUserId) :
                        getGson().toJson(userIds))
                .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        DelOrgUsersResponse result = getGson().fromJson(response.body().charStream(),
                DelOrgUsersResponse.class);
        StringSet set;
        // A successful response with no users list is also treated as a failure and yields an
        // empty set.
        if (result.isSucceeded() && result.users != null) {
            set = new StringSet(result.users);
        } else {
            TokKnoxLog.e(TAG, "Failed to delete users from org with ID %s! Error code: %d, error " +
                            "message: %s",
                    orgId, result.errorCode, result.errorMessage);
            set = new StringSet();
        }
        return set;
    }

    private static class DelOrgUsersResponse extends ApiResponse {
        public List<String> users;
    }
}
