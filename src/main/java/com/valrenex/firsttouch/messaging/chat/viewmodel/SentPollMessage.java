/*
 * A SentMessage that wraps one PollMessage, fixed in the constructor with no setter.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public class SentPollMessage extends SentMessage {

    private PollMessage pollMsg;

    public SentPollMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText,
        @NonNull PollMessage pollMessage
    ) {
        super(id, time, timeText);
        this.pollMsg = pollMessage;
    }

    @NonNull
    public PollMessage getPollMessage() {
        return pollMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !getClass().equals(o.getClass())) return false;

        SentPollMessage lhs = (SentPollMessage) o;

        // After requiring the exact same class, compares the poll through PollMessage.equals, then
        // the read flag and the base fields.
        return
            pollMsg.equals(lhs.pollMsg) &&
            isRead() == lhs.isRead() &&
            getId().equals(lhs.getId()) &&
            getTime().equals(lhs.getTime()) &&
            getTimeText().equals(lhs.getTimeText()) &&
            isSelected() == lhs.isSelected();
    }

    @Override
    public int hashCode() {
        // Extends SentMessage's hash, which already holds read, with the poll's hash.
        int aHash = super.hashCode();
        aHash = 31 * aHash + pollMsg.hashCode();
        return aHash;
    }
}
