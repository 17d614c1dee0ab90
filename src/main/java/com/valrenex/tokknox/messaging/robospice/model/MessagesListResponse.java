package com.valrenex.tokknox.messaging.robospice.model;

import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.model.ApiResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * A response, representing a chunk of messages, received from the API.
 * 
 */
public class MessagesListResponse extends ApiResponse {
    private MessagesList messages;
    /**
     * Kept as text because the server sends the count quoted; it is parsed on demand.
     */
    private String totalNoOfHistory; // The server sends this value as a string: "10" instead of just +10

    /**
     * @return A list containing a chunk of messages received.
     */
    public MessagesList getMessages() {
        return messages;
    }

    /**
     * @return The total number of messages this user/group have in their messaging history.
     */
    public int getTotalNumberOfHistory() {
        // -1 means unknown: returned for null, blank or non-numeric text, e.g. "abc" or "" give
        // -1, "10" gives 10.
        int grandTotal = -1;
        if (!StringUtils.isWhitespace(this.totalNoOfHistory)) {
            try {
                grandTotal = Integer.parseInt(totalNoOfHistory);
            } catch (Exception e) {
                // ignored: -1 is returned
            }
        }
        return grandTotal;
    }
}
