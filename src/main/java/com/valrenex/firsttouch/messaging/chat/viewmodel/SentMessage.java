/*
 * Adds a read flag, false until setRead is called, to the base fields. hashCode folds that flag
 * after BaseMessage's four fields, adding 1 when read.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public abstract class SentMessage extends BaseMessage {

    private boolean read;

    protected SentMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText) {
        super(id, time, timeText);
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean value) {
        this.read = value;
    }

    @Override
    public int hashCode() {
        int aHash = super.hashCode();
        aHash = 31 * aHash + (read ? 1 : 0);
        return aHash;
    }
}
