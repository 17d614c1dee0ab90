/*
 * Data contract for a calendar event. It covers identity, creator and calendar, RSVP state,
 * iCalendar fields, times, location, cancellation, repetition, child occurrences and a free-form
 * extras map. It also holds two plain nested value classes for invitee replies and child
 * occurrences.
 */
package com.valrenex.tokknox.calendar.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Event {

    /**
     * getRepeat and setRepeat use these values: 0 means no repeat, and the negative values select
     * monthly or yearly repetition.
     */
    int REPEAT_TIME_NONE = 0;
    int REPEAT_TIME_MONTHLY = -1;
    int REPEAT_TIME_YEARLY = -2;

    /**
     * Fixed id string defined on the interface for implementors and callers to compare against.
     */
    String UNKNOWN_EVENT_ID = "unknown@creation";

    String getId();
    void setId(String id);

    String getCreatorId();
    void setCreatorId(String creatorId);

    String getCalendarId();
    void setCalendarId(String calendarId);

    /**
     * The getter is declared non-null while the setter accepts null, so an implementation has to
     * return a set even after setRsvpRequested(null).
     */
    @NonNull
    Set<String> getRsvpRequested();
    void setRsvpRequested(@Nullable Set<String> rsvpRequested);

    boolean isRsvpResponseVisible();
    void setRsvpResponseVisible(boolean rsvpResponseVisible);

    Collection<InviteeInfo> getRepliedInvitees();
    void setRepliedInvitees(Collection<InviteeInfo> repliedInvitees);

    String getSummary();
    void setSummary(String summary);

    String getDescription();
    void setDescription(String description);

    String getICalUid();
    void setICalUid(String iCalUid);

    String getICalDefinition();
    void setICalDefinition(String iCalDefinition);

    java.util.Calendar getLastModified();

    java.util.Calendar getStartTime();
    void setStartTime(java.util.Calendar startTime);

    java.util.Calendar getEndTime();
    void setEndTime(java.util.Calendar endTime);

    java.util.Calendar getRescheduledDate();
    void setRescheduledDate(java.util.Calendar rescheduledDate);

    String getLocation();
    void setLocation(String location);

    String getSubLocation();
    void setSubLocation(String subLocation);

    String getCategory();
    void setCategory(String category);

    boolean isCancelled();
    /**
     * Cancellation state and its reason are set in one call; getCancellationReason reads the
     * reason back.
     */
    void setCancelled(boolean cancelled, String reason);
    String getCancellationReason();

    int getRepeat();
    void setRepeat(int repeat);

    java.util.Calendar getEndRepeatTime();
    void setEndRepeatTime(java.util.Calendar endRepeatTime);

    List<ChildInfo> getChildren();
    void setChildren(List<ChildInfo> children);

    /**
     * Extras are keyed by string. setExtra and addExtra are separate operations, clearExtra
     * removes a key, and getExtraCollection returns the values under a key as a list.
     */
    Object getExtra(String key);
    void setExtra(String key, Object value);
    void addExtra(String key, Object value);
    void clearExtra(String key);

    List<Object> getExtraCollection(String key);

    String getParentEventId();
    void setParentEventId(String parentEventId);


    /**
     * One invitee's reply: whether they attend and, if not, the reason they gave.
     */
    static class InviteeInfo {
        public String id;
        public boolean attending;
        public String declineReason;
    }

    /**
     * Child occurrence reference whose start and end stay unparsed strings, unlike the
     * java.util.Calendar times on Event itself.
     */
    static class ChildInfo {
        public String uid;
        public String dtstart;
        public String dtend;
    }
}
