/*
 * Builds Events either by parsing iCal text, which may throw, or from a calendar id, title,
 * category and time range.
 */
package com.valrenex.firsttouch.calendar.model;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public interface EventFactory {
    @NonNull
    Event create(@NonNull String iCalMessage) throws Exception;

    @NonNull
    Event newEvent(@NonNull String calendarId, @NonNull String title, @NonNull String category, @NonNull DateTime start, @NonNull DateTime end);
}
