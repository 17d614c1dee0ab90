/*
 * Base state for every chat message row: a string id, a Joda DateTime, its preformatted text, and
 * a selection flag. Subclasses chain their hashCode onto this one, folding each extra field with
 * the same multiply-by-31 step.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public abstract class BaseMessage extends ChatListItem {

    @NonNull
    private String id;
    @NonNull
    private String timeText;
    private boolean selected;

    @NonNull
    private DateTime time;

    protected BaseMessage(
        @NonNull String id,
        @NonNull DateTime time,
        @NonNull String timeText) {
        super();
        this.id = id;
        this.time = time;
        this.timeText = timeText;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(@NonNull String timeText) {
        this.timeText = timeText;
    }

    @NonNull
    public DateTime getTime() {
        return time;
    }

    public void setTime(@NonNull DateTime time) {
        this.time = time;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int hashCode() {
        // Seed 1711 and multiplier 31 fold the four fields in order, and the int wraps silently on
        // overflow. The first step alone gives 31 * 1711 = 53041 before id's hash is added.
        int hash = 1711;
        hash = 31 * hash + id.hashCode();
        hash = 31 * hash + time.hashCode();
        hash = 31 * hash + timeText.hashCode();
        hash = 31 * hash + (selected ? 1 : 0);
        return hash;
    }
}
