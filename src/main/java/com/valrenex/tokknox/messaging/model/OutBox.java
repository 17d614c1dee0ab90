/*
 * Declares an outgoing-message box: addNewMessage takes a list of attachments for a new message
 * and reports acceptance with its boolean result. Two listener types are told when a message is
 * added and when it has been sent, the latter together with the thread id it went to.
 */
package com.valrenex.tokknox.messaging.model;

import android.support.annotation.NonNull;

import java.util.List;

public interface OutBox {
    interface OnNewMessageAddedListener {
        void onNewMessageAdded(@NonNull OutBox outBox, @NonNull Message message);
    }

    interface OnNewMessageSentListener {
        void onNewMessageSent(@NonNull OutBox outBox, @NonNull String threadId, @NonNull Message msg);
    }

    boolean addNewMessage(List<Attachment> attachments);

    void addOnNewMessageAddedListener(OnNewMessageAddedListener listener);

    void removeOnNewMessageAddedListener(OnNewMessageAddedListener listener);

    void addOnNewMessageSentListener(OnNewMessageSentListener listener);

    void removeOnNewMessageSentListener(OnNewMessageSentListener listener);
}
