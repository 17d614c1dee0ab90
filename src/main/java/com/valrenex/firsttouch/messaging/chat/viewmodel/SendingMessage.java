/*
 * Abstract BaseMessage subclass that adds no state and only passes id, time and time text up.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public abstract class SendingMessage extends BaseMessage {

    protected SendingMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText) {
        super(id, time, timeText);
    }
}
