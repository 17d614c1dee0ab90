/*
 * String constants naming custom iCalendar X- properties for rescheduled date, sub-location and
 * note.
 */
package com.valrenex.tokknox.calendar.model;

public class TokKnoxICalendarProperty {
    public static final String RESCHEDULED_DATE = "X-PGN-RESCHEDULEDDATE";
    public static final String SUBLOCATION = "X-PGN-SUBLOCATION";
    public static final String NOTE = "X-PGN-NOTE";
}
