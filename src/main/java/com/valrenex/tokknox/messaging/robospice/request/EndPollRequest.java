package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;

/**
 * This class is responsible for ending a poll.
 * 
 */
public class EndPollRequest extends BasePollRequest {

    /**
     * Constructs a request with the ID of the poll to end.
     * 
     * @param messageId The ID of the poll message to end. Must not be null.
     */
    public EndPollRequest(@NonNull String messageId) {
        super(messageId);
    }

    @Override
    protected void updateMessageInfo(@NonNull Message.Info info) {
        // Marks the poll closed; the base class writes this back to the server and refetches. It
        // assumes the message info holds a poll.
        info.getPoll().setClosed(true);
    }
}
