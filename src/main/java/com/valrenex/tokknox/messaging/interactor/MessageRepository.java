/*
 * Contract for reading a message and changing its status within a session. Both calls return
 * request id objects rather than the message itself. getEventSource exposes a java.util.Observable
 * that observers can register with.
 */
package com.valrenex.tokknox.messaging.interactor;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.interactor.request.GetMessageRequestId;
import com.valrenex.tokknox.messaging.interactor.request.UpdateMessageRequestId;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observable;

public interface MessageRepository {
    @NonNull
    GetMessageRequestId getMessage(@NonNull Session session, @NonNull String messageId, boolean refresh);

    @NonNull
    UpdateMessageRequestId updateMessage(@NonNull Session session,
                                @NonNull String messageId,
                                @NonNull Message.Status status);

    @NonNull
    Observable getEventSource();

}
