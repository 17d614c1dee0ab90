/*
 * Deletes every message in a non-empty ID set, sending one "deleteMessage" POST per ID. Before
 * each executeRequest it sets reqMsgId, which buildRequest reads. IDs that fail are logged and
 * removed from the set, so the returned set holds only the IDs that were deleted or were already
 * missing on the server.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a request to delete one or more messages. Uses the "deleteMessage" API
 * 
 */
public class DeleteMessagesRequest extends TokKnoxApiRequest<StringSet> {
    private static final String TAG = "DeleteMessagesReq";
    private static final String API_NAME = "deleteMessage";

    /**
     * A StringSet copy of the caller's IDs. This same object is trimmed and returned as the
     * result.
     */
    private StringSet messageIds;
    /**
     * The ID of the current loop iteration. buildRequest reads it, so it must be set before each
     * executeRequest.
     */
    private String reqMsgId;

    /**
     * Constructs a request with the list of message IDs to delete.
     * 
     * @param messageIds The list of IDs of messages to delete. Must contain at least one message ID.
     */
    public DeleteMessagesRequest(@NonNull Set<String> messageIds) {
        super(StringSet.class);
        // An empty set is rejected here, so the loop always sends at least one request.
        if (messageIds.isEmpty()) {
            throw new IllegalArgumentException("Must supply at least one message ID");
        }
        this.messageIds = new StringSet(messageIds);
    }

    @Override
    protected void buildRequest(Request.Builder requestBuilder) {
        RequestBody body = new FormEncodingBuilder().add("messageId", reqMsgId).build();
        requestBuilder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception {
        Gson gson = getGson();
        Iterator<String> iter = messageIds.iterator();
        List<String> failedIds = null;
        String currentId;
        while (iter.hasNext()) {
            currentId = iter.next();
            // buildRequest is called from executeRequest, so the field must hold this iteration's
            // ID first.
            reqMsgId = currentId;
            try {
                Response response = executeRequest();
                ApiResponse apiResponse = gson.fromJson(response.body().charStream(), ApiResponse.class);
                // A "Message not found" error, in either wording and any letter case, counts as
                // success because the message is already gone.
                if (!apiResponse.isSucceeded() &&
                        !(StringUtils.equalsIgnoreCase("Message not found", apiResponse.errorMessage)
                        || StringUtils.equalsIgnoreCase("Message not found error", apiResponse.errorMessage))) {
                    TokKnoxLog.e(TAG, "Failed to delete the message with ID %s! Error code: %d, error message: %s", currentId,
                            Integer.valueOf(apiResponse.errorCode), apiResponse.errorMessage);
                    // The failure list is created only when the first failure happens; a null list
                    // later means every ID succeeded.
                    if (failedIds == null) {
                        failedIds = new LinkedList<String>();
                    }
                    failedIds.add(currentId);
                }
            } catch (Exception ex) {
                // An exception for one ID is recorded as a failure and the loop continues with the
                // remaining IDs.
                ex.printStackTrace();
                TokKnoxLog.e(TAG, "Failed to delete the message with ID %s! Exception: %s", currentId, ex.getMessage());
                if (failedIds == null) {
                    failedIds = new LinkedList<String>();
                }
                failedIds.add(currentId);
            }
        }
        // Example: 5 IDs requested and 2 fail, so the log reads "Deleted only 3 messages out of
        // requested 5" and the 3 deleted IDs are returned.
        if (failedIds != null) {
            TokKnoxLog.w(TAG, "Deleted only %d messages out of requested %d.", Integer.valueOf(messageIds.size() - failedIds.size()),
                    Integer.valueOf(messageIds.size()));
            messageIds.removeAll(failedIds);
        } else {
            TokKnoxLog.i(TAG, "Deleted all %d requested messages.", Integer.valueOf(messageIds.size()));
        }
        return messageIds;
    }
}
