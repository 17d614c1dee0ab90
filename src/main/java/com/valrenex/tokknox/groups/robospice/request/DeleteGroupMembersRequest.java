/*
 * Does the reverse of the add-members request. It posts a group ID and a non-empty set of user IDs
 * to the deleteGroupUser endpoint and parses the reply into an ApiResponse. The emptiness check
 * runs right after the superclass call, so an empty set fails before any field is stored.
 */
package com.valrenex.tokknox.groups.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Set;

public class DeleteGroupMembersRequest extends TokKnoxApiRequest<ApiResponse> {

    private static final String API_NAME = "deleteGroupUser";

    private final String groupId;
    private final Set<String> memberIds;

    public DeleteGroupMembersRequest(@NonNull final Session session,
                                     @NonNull final String groupId,
                                     @NonNull final Set<String> memberIds) {
        super(ApiResponse.class, session);
        // Rejecting an empty set means every request built here posts at least one user ID.
        if (memberIds.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one member Id");
        }
        this.groupId = groupId;
        this.memberIds = memberIds;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        final RequestBody body = new FormEncodingBuilder().add("groupId", groupId)
                                                          .add("userIds", GsonFactory.obtain().toJson(memberIds))
                                                          .build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }
}
