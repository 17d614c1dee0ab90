/*
 * A chat message row with text, attachments and like state, plus the read flag inherited from
 * SentMessage. equals covers every field of this class and its parents. hashCode extends
 * SentMessage's chain, which already includes read, over the same four fields.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.messaging.media.MessageAttachment;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class SentChatMessage extends SentMessage {

    @Nullable
    private String text;

    @Nullable
    private String likeStatus;

    private boolean liked;

    @Nullable
    private List<MessageAttachment> attachments;

    /**
     * Only likeStatus is set here. text and attachments start null and liked starts false.
     */
    public SentChatMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText,
        @Nullable String likeStatus
    ) {
        super(id, time, timeText);
        this.likeStatus = likeStatus;
    }

    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    @Nullable
    public String getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(@Nullable String likeStatus) {
        this.likeStatus = likeStatus;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean value) {
        this.liked = value;
    }

    @NonNull
    public List<MessageAttachment> getAttachments() {
        // A null field reads as an empty immutable list.
        return attachments != null ? attachments : Collections.<MessageAttachment>emptyList();
    }

    public void setAttachments(@Nullable List<MessageAttachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !getClass().equals(o.getClass())) return false;

        SentChatMessage lhs = (SentChatMessage) o;

        // The negated ternaries give null-safe equality. attachments is compared raw, so null and
        // empty differ. isRead is checked because the inherited hash includes it.
        return
            !(null != this.text ? !this.text.equals(lhs.text) : null != lhs.text) &&
            !(null != this.likeStatus ? !this.likeStatus.equals(lhs.likeStatus) : null != lhs.likeStatus) &&
            this.liked == lhs.liked &&
            !(null != this.attachments ? !this.attachments.equals(lhs.attachments) : null != lhs.attachments) &&
            isRead() == lhs.isRead() &&
            getId().equals(lhs.getId()) &&
            getTime().equals(lhs.getTime()) &&
            getTimeText().equals(lhs.getTimeText()) &&
            isSelected() == lhs.isSelected();
    }

    @Override
    public int hashCode() {
        // super.hashCode covers id, time, timeText, selected and read, and each null here adds 0.
        // Example: with text, likeStatus and attachments null and liked true, a parent hash h
        // becomes 31*(31*31*31*h + 1) = 923521*h + 31, wrapping on overflow.
        int hash = super.hashCode();
        hash = 31 * hash + (text == null ? 0 : text.hashCode());
        hash = 31 * hash + (likeStatus == null ? 0 : likeStatus.hashCode());
        hash = 31 * hash + (liked ? 1 : 0);
        hash = 31 * hash + (attachments != null ? attachments.hashCode() : 0);
        return hash;
    }
}
