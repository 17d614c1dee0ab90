/*
 * Turns muting of a group on or off on the server. The flag is never sent as a form field: only
 * groupId goes in the form, and the flag picks which endpoint receives the post. The reply is
 * parsed into an ApiResponse with the inherited Gson.
 */
package com.valrenex.tokknox.groups.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class UpdateGroupMuteRequest extends TokKnoxApiRequest<ApiResponse> {

    private final String groupId;
    private final boolean mute;

    public UpdateGroupMuteRequest(@NonNull final Session session,
                                  @NonNull final String groupId,
                                  final boolean mute) {
        super(ApiResponse.class, session);
        this.groupId = groupId;
        this.mute = mute;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        final RequestBody body = new FormEncodingBuilder()
                .add("groupId", groupId)
                .build();

        // For example, mute true posts to serverBaseUrl + "enableMute" and mute false posts to
        // serverBaseUrl + "disableMute".
        final String api = mute? "enableMute" : "disableMute";
        builder.url(serverBaseUrl + api).post(body);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }
}
