/*
 * Presenter for a user list that also needs the message whose statuses it shows, set before it
 * starts.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;

public interface MessageStatusPresenter extends UserListPresenter {
    void setMessage(final @NonNull Message message);
}
