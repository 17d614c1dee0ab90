/*
 * Requests one range of the private conversation with another user and returns it as a
 * MessagesList. buildRequest encodes the user ID, start index and count as a POST form for the
 * getUserHistoryByRange endpoint. loadDataFromNetwork sends it through the inherited
 * executeRequest and parses the JSON body into a MessagesListResponse. It then turns a failed
 * reply into a TokKnoxApiException, records the server's total, drops messages that carry a
 * feature and sorts the rest.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.model.MessagesListResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a request to the User Messaging History API: one chunk of the private
 * conversation between the current user and another user, oldest message first.
 * 
 * @see com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager
 * @see GetGroupHistoryRequest
 */
public class GetUserHistoryRequest extends TokKnoxApiRequest<MessagesList> {
    private static final String TAG = "GetUserHistoryReq";
    private static final String API_NAME = "getUserHistoryByRange";

    /**
     * The other participant's ID. Only the annotation guards against null, and the value is sent
     * as the userId form field.
     */
    private final String userId;
    /**
     * Zero-based offset into the history, sent as the index form field; the constructor rejects
     * negative values.
     */
    private final int start;
    private final int count;

    /**
     * Constructs an instance of this Spice request according to the given parameters.
     * 
     * @param userId The ID of the other user of the conversation to load. Must not be null.
     * @param start The zero-based start index of the chunk of data to load.
     * @param count The number of data elements to load.
     * 
     * @throws IllegalArgumentException Argument out of range.
     */
    public GetUserHistoryRequest(@NonNull String userId, int start, int count) {
        // Tells the base request the result type, before the range checks run.
        super(MessagesList.class);
        // An out-of-range value fails here rather than at the server. For example, start 0 with
        // count 20 is accepted, while count 0 throws.
        if (start < 0) {
            throw new IllegalArgumentException("start must be non-negative");
        }
        if (count <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        this.userId = userId;
        this.start = start;
        this.count = count;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // The form field is named index while the member is named start, and both numbers are sent
        // as decimal strings.
        RequestBody body = new FormEncodingBuilder().add("userId", userId).add("index", String.valueOf(start))
                .add("count", String.valueOf(count)).build();
        // The API name is appended to serverBaseUrl with no separator in between.
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public MessagesList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        // The body is read as a character stream straight into Gson, so no intermediate String of
        // the whole reply is built.
        MessagesListResponse apiResponse = getGson().fromJson(response.body().charStream(), MessagesListResponse.class);
        if (!apiResponse.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get history with user of ID %s!", userId);
            // The server's error code and message travel inside the exception so listeners can
            // tell failures apart.
            throw new TokKnoxApiException(API_NAME, apiResponse.errorCode, apiResponse.errorMessage);
        }

        MessagesList result = apiResponse.getMessages();
        if (result == null) {
            // An empty list rather than null, which the spice listener would take for a cache miss.
            result = new MessagesList(0);
        } else {
            // The server's count before filtering; -1 if unknown.
            result.setGrandTotal(apiResponse.getTotalNumberOfHistory());
            // Messages carrying a feature are left out of the history, as in the group history.
            // They are collected first and removed after, to avoid a
            // ConcurrentModificationException.
            List<Message> toBeRemoved = null;
            // For example, a reply of 5 messages where 2 have a non-blank feature returns 3
            // messages, while the grand total still reports what the server sent.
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
            // Sorting happens after filtering, so the returned order never depends on the order
            // the server used.
            Collections.sort(result, Message.CREATION_TIME_COMPARATOR);
        }
        return result;
    }
}
