/*
 * Static helpers that use Joda-Time to convert between Calendar and two text forms: ISO 8601 and
 * the compact iCalendar UTC form. When parsing, any Joda failure or null text becomes a checked
 * ParseException with error offset 0. When writing, only the calendar's instant is used.
 */
package com.valrenex.tokknox.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Date and time constants, and conversions between calendars and their ISO 8601 and iCalendar
 * text forms.
 */
public class DateUtils {

    /**
     * 1970-01-01T00:00:00Z, the time of anything that was never modified.
     */
    public static final DateTime UNIX_EPOCH = new DateTime(0, DateTimeZone.UTC);

    /**
     * Parses and prints UTC only, with a literal Z suffix. Joda formatters are immutable, so this
     * one shared instance can serve every caller.
     */
    private static final DateTimeFormatter ICAL_UTC = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();

    private DateUtils() {}

    /**
     * Reads an ISO 8601 date-time such as 2016-05-01T18:30:00.000Z, keeping its offset.
     */
    public static Calendar fromISO8601String(String text) throws ParseException {
        try {
            // withOffsetParsed keeps the offset written in the text as the calendar's zone. So
            // 2016-05-01T20:30+02:00 gives a calendar in +02:00 rather than in the default zone.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text).toGregorianCalendar();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ParseException("Not an ISO 8601 date-time: " + text, 0);
        }
    }

    /**
     * Writes the time in UTC, such as 2016-05-01T18:30:00.000Z.
     */
    public static String toISO8601StringUTC(Calendar calendar) {
        // Only the instant matters, so the calendar's zone has no effect: 20:30 at +02:00 prints
        // as 18:30:00.000Z.
        return ISODateTimeFormat.dateTime().withZoneUTC().print(calendar.getTimeInMillis());
    }

    /**
     * Reads an iCalendar UTC date-time such as 20160501T183000Z.
     */
    public static Calendar fromICalStringUTC(String text) throws ParseException {
        try {
            // Example: 20160501T183000Z gives 18:30 UTC on 1 May 2016. Text without the trailing
            // Z, or with extra characters, fails to parse.
            return ICAL_UTC.parseDateTime(text).toGregorianCalendar();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ParseException("Not an iCalendar UTC date-time: " + text, 0);
        }
    }

    /**
     * Writes the time as an iCalendar UTC date-time, such as 20160501T183000Z.
     */
    public static String toICalStringUTC(Calendar calendar) {
        return ICAL_UTC.print(calendar.getTimeInMillis());
    }
}
