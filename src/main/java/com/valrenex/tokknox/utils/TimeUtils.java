/*
 * Builds a Joda PeriodFormatter that prints weeks, days, hours and minutes, each followed by a
 * space and its unit name. It takes the unit names from plural resources when a context is given
 * and otherwise uses English defaults.
 */
package com.valrenex.tokknox.utils;

import android.content.Context;
import android.content.res.Resources;

import com.valrenex.tokknox.R;

import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class TimeUtils {

    /**
     * A null context is allowed; the English words declared below are then used unchanged.
     */
    public static PeriodFormatter getPeriodFormatter(Context context) {

        String      weekSingular    = "week";
        String      weekPlural      = "weeks";
        String      daySingular     = "day";
        String      dayPlural       = "days";
        String      hourSingular    = "hour";
        String      hourPlural      = "hours";
        String      minuteSingular  = "minute";
        String      minutePlural    = "minutes";

        if(context!=null) {

            Resources res = context.getResources();

            // Takes the plural forms Android selects for quantities 1 and 2 as the singular and
            // plural suffixes.
            weekSingular    = res.getQuantityString(R.plurals.numberOfWeeks, 1);
            weekPlural      = res.getQuantityString(R.plurals.numberOfWeeks, 2);
            daySingular     = res.getQuantityString(R.plurals.numberOfDays, 1);
            dayPlural       = res.getQuantityString(R.plurals.numberOfDays, 2);

            hourSingular    = res.getQuantityString(R.plurals.numberOfHours, 1);
            hourPlural      = res.getQuantityString(R.plurals.numberOfHours, 2);
            minuteSingular  = res.getQuantityString(R.plurals.numberOfMinutes, 1);
            minutePlural    = res.getQuantityString(R.plurals.numberOfMinutes, 2);
        }

        // Joda picks the first suffix when a value is 1 and the second otherwise. With the default
        // zero handling, 2 days and 5 minutes prints as "2 days 5 minutes", and unprinted units
        // get no separator.
        return  new PeriodFormatterBuilder()
                .appendWeeks().appendSuffix(' '+weekSingular, ' '+weekPlural).appendSeparator(" ")
                .appendDays().appendSuffix(' '+daySingular, ' '+dayPlural).appendSeparator(" ")
                .appendHours().appendSuffix(' '+hourSingular, ' '+hourPlural).appendSeparator(" ")
                .appendMinutes().appendSuffix(' '+minuteSingular, ' '+minutePlural)
                .toFormatter();

    }

}
