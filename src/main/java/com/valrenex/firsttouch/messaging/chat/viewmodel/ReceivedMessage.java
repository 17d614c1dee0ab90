/*
 * Adds the sender's id, fixed at construction, and a renamable sender name to the base message
 * fields. The concrete received rows extend it.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public abstract class ReceivedMessage extends BaseMessage {

    @NonNull
    private final String senderId;

    @NonNull
    private String senderName;

    protected ReceivedMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText,
        @NonNull String senderId,
        @NonNull String senderName
    ) {
        super(id, time, timeText);
        this.senderId = senderId;
        this.senderName = senderName;
    }

    @NonNull
    public String getSenderId() {
        return senderId;
    }

    @NonNull
    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(@NonNull String senderName) {
        this.senderName = senderName;
    }

    @Override
    public int hashCode() {
        // Continues BaseMessage's hash by folding senderId, then senderName, so renaming the
        // sender changes the hash.
        int aHash = super.hashCode();
        aHash = 31 * aHash + senderId.hashCode();
        aHash = 31 * aHash + senderName.hashCode();
        return aHash;
    }

}
