/*
 * A ReceivedMessage that wraps one PollMessage. The poll is set once in the constructor and has no
 * setter.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public class ReceivedPollMessage extends ReceivedMessage {

    private PollMessage pollMsg;

    public ReceivedPollMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText,
        @NonNull String senderId,
        @NonNull String senderName,
        @NonNull PollMessage pollMsg
    ) {
        super(id, time, timeText, senderId, senderName);
        this.pollMsg = pollMsg;
    }

    @NonNull
    public PollMessage getPollMessage() {
        return pollMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !getClass().equals(o.getClass())) return false;

        ReceivedPollMessage lhs = (ReceivedPollMessage) o;

        // Requires an exact class match. It then compares the poll through PollMessage.equals,
        // which skips chart data, followed by the sender and base fields.
        return
            pollMsg.equals(lhs.pollMsg) &&
            getSenderId().equals(lhs.getSenderId()) &&
            getSenderName().equals(lhs.getSenderName()) &&
            getId().equals(lhs.getId()) &&
            getTime().equals(lhs.getTime()) &&
            getTimeText().equals(lhs.getTimeText()) &&
            isSelected() == lhs.isSelected();
    }

    @Override
    public int hashCode() {
        // Appends the poll's hash to the chain of base and sender fields, matching the fields
        // equals checks.
        int aHash = super.hashCode();
        aHash = 31 * aHash + pollMsg.hashCode();
        return aHash;
    }

}
