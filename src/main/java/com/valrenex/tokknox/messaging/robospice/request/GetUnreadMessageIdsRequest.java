package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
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

/**
 * This class represents a request to the Unread Message IDs API: the IDs of the messages sent to
 * any of the given groups that the current user has not read yet.
 */
public class GetUnreadMessageIdsRequest extends TokKnoxApiRequest<StringSet> {
    private static final String TAG = "GetUnreadMsgIdsReq";
    private static final String API_NAME = "getUnreadMessageIds";

    private StringSet groupIds;

    /**
     * @param groupIds The IDs of the groups whose unread messages are asked for. Must contain at
     *                 least one group ID.
     */
    public GetUnreadMessageIdsRequest(@NonNull Set<String> groupIds) {
        super(StringSet.class);
        if (groupIds.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one group ID");
        }
        // Copied so later changes to the caller's set do not alter the request.
        this.groupIds = new StringSet(groupIds);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The group IDs go as one JSON array, e.g. ["g1","g2"].
        RequestBody body = new FormEncodingBuilder().add("groupIds", getGson().toJson(groupIds)).build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        UnreadMessageIdsResponse apiResponse = getGson().fromJson(response.body().charStream(), UnreadMessageIdsResponse.class);
        if (!apiResponse.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get unread message IDs! Error code: %d, error message: %s",
                    Integer.valueOf(apiResponse.errorCode), apiResponse.errorMessage);
            throw new TokKnoxApiException(API_NAME, apiResponse.errorCode, apiResponse.errorMessage);
        }
        // An empty set rather than null, which the spice listener would take for a cache miss.
        StringSet result = new StringSet();
        if (apiResponse.messageIds != null) {
            result.addAll(apiResponse.messageIds);
        }
        return result;
    }

    private static class UnreadMessageIdsResponse extends ApiResponse {
        private List<String> messageIds;
    }
}
