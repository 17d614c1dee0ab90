/*
 * A chat row carrying optional text and attachments over the base id, time and selection fields.
 * It has no read flag and no like state.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.messaging.media.MessageAttachment;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class SendingChatMessage extends SendingMessage {

    @Nullable
    private String text;

    @Nullable
    private List<MessageAttachment> attachments;

    /**
     * text and attachments start null and are filled through setters.
     */
    public SendingChatMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText) {
        super(id, time, timeText);
    }

    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    @NonNull
    public List<MessageAttachment> getAttachments() {
        // A null field reads as an empty immutable list for callers.
        return attachments != null ? attachments : Collections.<MessageAttachment>emptyList();
    }

    public void setAttachments(@Nullable List<MessageAttachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares Class objects by reference, which has the same effect as the getClass().equals
        // checks in sibling classes.
        if (o == null || getClass() != o.getClass()) return false;

        SendingChatMessage lhs = (SendingChatMessage) o;

        // Runs null-safe tests on text and on the raw attachments field, so null and an empty list
        // differ, then compares the base fields.
        return
            !(null != this.text ? !this.text.equals(lhs.text) : null != lhs.text) &&
            !(null != this.attachments ? !this.attachments.equals(lhs.attachments) : null != lhs.attachments) &&
            getId().equals(lhs.getId()) &&
            getTime().equals(lhs.getTime()) &&
            getTimeText().equals(lhs.getTimeText()) &&
            isSelected() == lhs.isSelected();
    }

    @Override
    public int hashCode() {
        // Folds text and attachments onto BaseMessage's hash, with 0 standing for null.
        int aHash = super.hashCode();
        aHash = 31 * aHash + (text == null ? 0 : text.hashCode());
        aHash = 31 * aHash + (attachments == null ? 0 : attachments.hashCode());
        return aHash;
    }

}
