/*
 * Sends a request asking the server to add a set of users to a group and reads back a generic
 * ApiResponse. The constructor rejects an empty set. buildRequest posts the group ID and member
 * IDs as a form to the addGroupUser endpoint under the inherited serverBaseUrl.
 * loadDataFromNetwork parses the body returned by executeRequest with the inherited Gson.
 */
package com.valrenex.tokknox.groups.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Set;

public class AddGroupMembersRequest extends TokKnoxApiRequest<ApiResponse> {

    private final String groupId;
    private final Set<String> memberIds;

    public AddGroupMembersRequest(@NonNull final Session session,
                                  @NonNull final String groupId,
                                  @NonNull final Set<String> memberIds) {
        super(ApiResponse.class, session);
        if (memberIds.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one member ID");
        }
        this.groupId = groupId;
        this.memberIds = memberIds;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        final RequestBody body = new FormEncodingBuilder()
                .add("groupId", groupId)
                .add("userIds", getGson().toJson(memberIds)).build();

        builder.url(serverBaseUrl + "addGroupUser").post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }
}
