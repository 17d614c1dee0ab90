/*
 * Defines the read and write contract for a calendar event that an EventFactory builds, either
 * from an iCal message or from a few required fields. Most getters may return null, while the
 * setters for calendar id, category, start, end and title demand non-null values. Collections come
 * back non-null. Attendees can only be read here, and the iCal text form is always available
 * through getICalMessage.
 */
package com.valrenex.firsttouch.calendar.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.calendar.model.Reminder;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface Event {
    /**
     * There is no setter for attendees, so callers cannot replace this list through the interface.
     */
    @NonNull
    List<Attendee> getAttendees();

    @Nullable
    String getCalendarId();

    @Nullable
    String getCategory();

    int getColor();

    @Nullable
    DateTime getEnd();

    @NonNull
    String getICalMessage();

    @Nullable
    String getId();

    @Nullable
    String getLocation();

    @Nullable
    String getNotes();

    @Nullable
    String getRecurrenceRule();

    @NonNull
    List<Reminder> getReminders();

    @NonNull
    Set<String> getRsvpRoles();

    @Nullable
    DateTime getStart();

    @Nullable
    String getSubLocation();

    @Nullable
    String getTitle();

    boolean isRsvpPublic();

    void setCalendarId(@NonNull String id);

    void setCategory(@NonNull String name);

    void setColor(int color);

    void setEnd(@NonNull DateTime end);

    void setLocation(@Nullable String location);

    void setNotes(@Nullable String notes);

    void setRecurrenceRule(@Nullable String rule);

    void setReminders(@NonNull List<Reminder> reminders);

    void setRsvpPublic(boolean rsvpPublic);

    void setRsvpRoles(@NonNull Set<String> rsvpRoles);

    void setStart(@NonNull DateTime start);

    void setSubLocation(@Nullable String location);

    void setTitle(@NonNull String title);
}
