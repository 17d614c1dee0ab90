package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * This class represents a request to fetch the information of a message.
 * 
 */
public class GetMessageRequest extends TokKnoxApiRequest<Message> {
    private final static String API_NAME = "getMessageByMessageId";
    private static final String TAG = "GetMessageRequest";

    private final String id;

    /**
     * Constructs an instance of this request according to the given messaging session and message ID.
     * 
     * @param session The session to be used to make network requests. Must not be null.
     * @param id The ID of the message whose data to be loaded. Must not be null.
     */
    public GetMessageRequest(@NonNull Session session, @NonNull String id) {
        // Uses the given session rather than the default one for this request.
        super(Message.class, session);
        this.id = id;
    }

    @Override
    protected void buildRequest(Request.Builder requestBuilder) {
        RequestBody requestBody = new FormEncodingBuilder().add("messageId", id).build();
        requestBuilder.url(serverBaseUrl + API_NAME).post(requestBody);
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        MessageApiResponse apiResponse = getGson().fromJson(response.body().charStream(), MessageApiResponse.class);
        if (!apiResponse.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get message with ID %s! Error code: %d, error message: %s", id, Integer.valueOf(apiResponse.errorCode),
                    apiResponse.errorMessage);
            throw new TokKnoxApiException(API_NAME, apiResponse.errorCode, apiResponse.errorMessage);
        } else {
            // The response type itself is returned as the Message, so callers receive it with the
            // response fields it carries.
            return apiResponse;
        }
    }
}
