/*
 * Converts between iCalendar text and ical4j Calendar objects in both directions. parse builds a
 * Calendar from a string, and toString writes one back out. Both methods throw
 * IllegalArgumentException on null input. On a read, parse or output failure they log the error
 * and return null, so callers must check the result.
 */
package com.valrenex.tokknox.calendar.utils;

import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;

import org.apache.commons.io.IOUtils;

public class ICalendarHelper {
    private static final String TAG = "ICalendarHelper";

    /**
     * Returns null when the text cannot be read or parsed, and logs the whole message with the
     * error.
     */
    public static Calendar parse(String iCalMsg) {
        if (null == iCalMsg) {
            throw new IllegalArgumentException("Must supply the iCalendar message");
        }

        Calendar iCal = null;

        StringReader reader = new StringReader(iCalMsg);
        CalendarBuilder builder = new CalendarBuilder();
        try {
            iCal = builder.build(reader);
        } catch (IOException | ParserException e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "Failed to parse iCalMsg \"%s\"!", iCalMsg);
        } finally {
            // Closing in finally releases the reader whether the build succeeds or fails.
            IOUtils.closeQuietly(reader);
        }

        return iCal;
    }

    /**
     * Returns null if the outputter raises an IOException or ValidationException.
     */
    public static String toString(Calendar iCal) {
        if (iCal == null) {
            throw new IllegalArgumentException("Must supply the iCalendar object");
        }

        String text = null;
        StringWriter writer = new StringWriter(256);

        CalendarOutputter outputter = new CalendarOutputter();
        try {
            outputter.output(iCal, writer);
            text = writer.toString();
        } catch (IOException | ValidationException e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "Failed to convert iCalendar to string!");
        } finally {
            IOUtils.closeQuietly(writer);
        }

        return text;
    }
}
