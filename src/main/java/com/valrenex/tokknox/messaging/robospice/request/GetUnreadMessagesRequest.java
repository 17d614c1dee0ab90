package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.model.MessagesListResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a request to the Unread Messages API: every message sent to the current
 * user, directly or through one of the user's groups, that the user has not read yet, oldest
 * first. Its result feeds the unread counts of the conversation list.
 * 
 * @see com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager
 */
public class GetUnreadMessagesRequest extends TokKnoxApiRequest<MessagesList> {
    private static final String TAG = "GetUnreadMessagesReq";
    private static final String API_NAME = "getUnreadMessages";

    public GetUnreadMessagesRequest() {
        super(MessagesList.class);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // Empty POST body; the call takes no parameters, the session cookie names the user.
        RequestBody body = RequestBody.create(null, new byte[0]);
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public MessagesList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        MessagesListResponse apiResponse = getGson().fromJson(response.body().charStream(), MessagesListResponse.class);
        if (!apiResponse.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get unread messages! Error code: %d, error message: %s", Integer.valueOf(apiResponse.errorCode),
                    apiResponse.errorMessage);
            throw new TokKnoxApiException(API_NAME, apiResponse.errorCode, apiResponse.errorMessage);
        }

        MessagesList result = apiResponse.getMessages();
        if (result == null) {
            // An empty list rather than null, which the spice listener would take for a cache miss.
            result = new MessagesList(0);
        } else {
            // Messages carrying a feature (alerts) are left out, as they are of the chat
            // histories. Collected first and removed after, to avoid a
            // ConcurrentModificationException.
            List<Message> toBeRemoved = null;
            for (Message msg : result) {
                if (StringUtils.isNotBlank(msg.getFeature())) {
                    if (toBeRemoved == null) {
                        toBeRemoved = new LinkedList<Message>();
                    }
                    toBeRemoved.add(msg);
                }
            }
            if (toBeRemoved != null) {
                result.removeAll(toBeRemoved);
            }
            Collections.sort(result, Message.CREATION_TIME_COMPARATOR);
        }
        return result;
    }
}
