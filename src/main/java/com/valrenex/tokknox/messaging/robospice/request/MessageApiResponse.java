/*
 * Maps a single-message reply in which the message fields and the result fields arrive together.
 * Gson fills the inherited Message fields alongside result, errorCode and errorMessage.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.Message;

/**
 * TokKnox server response to the messaging APIs that return a single message, such as
 * {@code sendMessageToUser}, {@code sendMessageToGroup}, {@code addFileToMessage} and
 * {@code getMessageByMessageId}.
 * 
 * <p>
 * The server sends the fields of the message next to the usual result fields in one JSON object,
 * so this response is itself a {@link Message} and is handed to callers as such.
 */
public class MessageApiResponse extends Message {
    public String result;
    /**
     * Meaningful only when isSucceeded returns false; otherwise it keeps its default.
     */
    public int errorCode;
    public String errorMessage;

    /**
     * Only the exact, case-sensitive string "OK" counts as success; a missing result counts as
     * failure.
     */
    public boolean isSucceeded() {
        return "OK".equals(result);
    }
}
