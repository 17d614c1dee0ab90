package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * This class is responsible for updating the {@code info} of a poll message.
 * 
 */
public abstract class BasePollRequest extends TokKnoxApiRequest<Message> {
    private static final String GET_MESSAGE_API_NAME = "getMessageByMessageId";
    private static final String UPDATE_MESSAGE_INFO_API_NAME = "updateMessageInfo";

    private final String messageId;
    /**
     * Selects which endpoint buildRequest targets; loadDataFromNetwork switches it before each
     * executeRequest.
     */
    private String currentApi;
    private Message.Info infoToUpdate;

    /**
     * Constructs a request with the ID of the poll to operate.
     * 
     * @param messageId The ID of the poll message to update. Must not be null.
     */
    protected BasePollRequest(@NonNull String messageId) {
        super(Message.class);
        this.messageId = messageId;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder().add("messageId", messageId);
        // Only the update call sends the serialized info; both fetches send the message ID alone.
        if (UPDATE_MESSAGE_INFO_API_NAME.equals(this.currentApi)) {
            formBuilder.add("info", GsonFactory.obtain().toJson(infoToUpdate));
        }
        builder.url(this.serverBaseUrl + currentApi).post(formBuilder.build());
    }

    @Override
    public Message loadDataFromNetwork() throws Exception {
        // Reads the current info first so the update changes only what the subclass touches and
        // keeps the rest of the server state.
        this.currentApi = GET_MESSAGE_API_NAME;
        Response response = executeRequest();
        MessageApiResponse messageResponse = GsonFactory.obtain().fromJson(response.body().charStream(), MessageApiResponse.class);

        if (!messageResponse.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, messageResponse.errorCode, messageResponse.errorMessage);
        }

        infoToUpdate = messageResponse.getInfo();
        // The subclass mutates this object in place; it is then serialized by buildRequest for the
        // update call.
        updateMessageInfo(infoToUpdate);

        this.currentApi = UPDATE_MESSAGE_INFO_API_NAME;
        response = executeRequest();
        MessageApiResponse updateResponse = GsonFactory.obtain().fromJson(response.body().charStream(), MessageApiResponse.class);

        if (!updateResponse.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, updateResponse.errorCode, updateResponse.errorMessage);
        }

        // Fetches again so the returned message reflects the state the server holds after the
        // update.
        this.currentApi = GET_MESSAGE_API_NAME;
        response = executeRequest();
        messageResponse = GsonFactory.obtain().fromJson(response.body().charStream(), MessageApiResponse.class);

        if (!messageResponse.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, messageResponse.errorCode, messageResponse.errorMessage);
        }

        return messageResponse;
    }

    /**
     * Use the right command to update the message ({@code info})
     * 
     * @param info The current {@code info} of the message. Must not be null.
     */
    protected abstract void updateMessageInfo(@NonNull Message.Info info);
}
