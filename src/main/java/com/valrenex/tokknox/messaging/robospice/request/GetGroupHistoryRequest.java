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
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a request to the Group Messaging History API.
 * 
 * @see com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager
 */
public class GetGroupHistoryRequest extends TokKnoxApiRequest<MessagesList> {
    private static final String TAG = "GetGroupHistoryReq";
    private static final String API_NAME = "getGroupHistoryByRange";

    private String groupId;
    private int start;
    /**
     * The default of 32 is always replaced by the constructor's validated count.
     */
    private int count = 32;
    private Comparator<Message> comparator;

    /**
     * Constructs an instance of this Spice request according to the given paramters.
     * 
     * @param groupId The ID of the group to load its messaging history. Must not be null.
     * @param start The zero-based start index of the chunk of data to load.
     * @param count The number of data elements to load.
     * 
     * @throws IllegalArgumentException Argument out of range.
     */
    public GetGroupHistoryRequest(@NonNull String groupId, int start, int count) {
        super(MessagesList.class);
        if (start < 0) {
            throw new IllegalArgumentException("start must be non-negative");
        }
        if (count <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        this.groupId = groupId;
        this.start = start;
        this.count = count;
    }

    /**
     * Optional; when unset, results are ordered by creation time.
     */
    public void setComparator(Comparator<Message> comparator) {
        this.comparator = comparator;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody body = new FormEncodingBuilder().add("groupId", groupId).add("index", String.valueOf(start))
                .add("count", String.valueOf(count)).build();
        builder.url(serverBaseUrl + API_NAME).post(body);
    }

    @Override
    public MessagesList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        MessagesListResponse apiResponse = getGson().fromJson(response.body().charStream(), MessagesListResponse.class);
        if (!apiResponse.isSucceeded()) {
            TokKnoxLog.e(TAG, "Failed to get history of group with ID %s!", groupId);
            throw new TokKnoxApiException(API_NAME, apiResponse.errorCode, apiResponse.errorMessage);
        }

        MessagesList result = apiResponse.getMessages();
        if (result == null) {
            // A success with no message list yields an empty list rather than null, which the
            // spice listener would treat as a cache miss.
            result = new MessagesList(0);
        } else {
            // The grand total is the server's count before filtering, so it may exceed the number
            // of messages returned; -1 if unknown.
            result.setGrandTotal(apiResponse.getTotalNumberOfHistory());
            // Messages carrying a feature are left out of the history
            List<Message> toBeRemoved = null;
            // Collected first and removed after, because removing while iterating with for-each
            // would throw ConcurrentModificationException.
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
            if (this.comparator != null) {
                // Sorting happens after filtering, so the comparator sees only history messages.
                Collections.sort(result, this.comparator);
            } else {
                Collections.sort(result, Message.CREATION_TIME_COMPARATOR);
            }
        }
        return result;
    }
}
