/*
 * Holds the calendar module settings, read once with Gson from the config/calendarModule.json
 * asset and cached in a static instance. load returns that instance and loads it on first use. The
 * getters turn its string fields into Joda dates, a Joda day-of-week constant or Class objects
 * looked up by name.
 */
package com.valrenex.tokknox.calendar;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.io.InputStreamReader;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class CalendarModuleConfig {

    private static CalendarModuleConfig theInstance;
    private static final String TAG = "CalModuleConfig";
    /**
     * The two recognised values of the day view picker style setting.
     */
    public static final String WEEKLY_PICKER_STYLE = "weekly";
    public static final String MONTHLY_PICKER_STYLE = "monthly";

    /**
     * These fields are filled only by Gson from the JSON; no code here assigns them.
     */
    private String calendarStart;
    private String calendarEnd;
    private String dayViewPickerStyle;
    private String calendarFilter;
    private String firstDayOfWeek;
    private String homeActivityClassName;
    private String newEventActivityClassName;
    private String viewEventDetailsActivityClassName;

    public static CalendarModuleConfig load(Context context) {
        // If we haven't loaded the module yet
        if (theInstance == null) {
            Gson gson = GsonFactory.obtain();
            // On a read or parse error the exception is logged and theInstance stays null. This
            // call then returns null, and the next call tries to load again.
            try {
                theInstance = gson.fromJson(new InputStreamReader(context.getAssets().open("config/calendarModule.json")),
                        CalendarModuleConfig.class);
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                e.printStackTrace();
                TokKnoxLog.e(TAG, "Failed to load calendar module config. Exception: %s", e);
            }
        }

        // Whether we have already loaded, or we just loaded, return the instance
        return theInstance;
    }

    public DateTime getStart() {
        // calendarStart is parsed as an ISO local date such as yyyy-MM-dd and returned as midnight
        // of that day in the default time zone; getEnd does the same with calendarEnd.
        LocalDate local = LocalDate.parse(calendarStart);
        return local.toDateTimeAtStartOfDay();
    }

    public DateTime getEnd() {
        LocalDate local = LocalDate.parse(calendarEnd);
        return local.toDateTimeAtStartOfDay();
    }

    public String getDayViewPickerStyle() {
        return dayViewPickerStyle;
    }

    public String getCalendarFilterName() {
        return calendarFilter;
    }

    public int getFirstDayOfWeek() {
        // Sunday is used when the value is missing, empty or not recognised, and an explicit
        // "sunday" reaches the same default. Matching ignores case, so "Monday" and "MONDAY" both
        // give MONDAY.
        int dow = DateTimeConstants.SUNDAY;
        if (!TextUtils.isEmpty(firstDayOfWeek)) {
            if ("monday".equalsIgnoreCase(firstDayOfWeek)) {
                dow = DateTimeConstants.MONDAY;
            }
            else if ("tuesday".equalsIgnoreCase(firstDayOfWeek)) {
                dow = DateTimeConstants.TUESDAY;
            }
            else if ("wednesday".equalsIgnoreCase(firstDayOfWeek)) {
                dow = DateTimeConstants.WEDNESDAY;
            }
            else if ("thursday".equalsIgnoreCase(firstDayOfWeek)) {
                dow = DateTimeConstants.THURSDAY;
            }
            else if ("friday".equalsIgnoreCase(firstDayOfWeek)) {
                dow = DateTimeConstants.FRIDAY;
            }
            else if ("saturday".equalsIgnoreCase(firstDayOfWeek)) {
                dow = DateTimeConstants.SATURDAY;
            }
        }

        return dow;
    }

    public Class<?> getHomeActivityClass() {
        Class<?> c = null;
        // If the named class cannot be found, the error is logged and null is returned instead of
        // an exception.
        try {
            c = Class.forName(homeActivityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "Class %s specified in field \"homeActivityClassName\" not found!", homeActivityClassName);
        }

        return c;
    }

    public Class<?> getNewEventActivityClass() {
        Class<?> c = null;
        // Uses the same lookup as getHomeActivityClass and returns null when the class is missing.
        try {
            c = Class.forName(newEventActivityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "Class %s specified in field \"newEventActivityClassName\" not found!", newEventActivityClassName);
        }

        return c;
    }

    public Class<?> getViewEventDetailsActivityClass() {
        Class<?> c = null;
        // Uses the same lookup as getHomeActivityClass and returns null when the class is missing.
        try {
            c = Class.forName(viewEventDetailsActivityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "Class %s specified in field \"viewEventDetailsActivityClassName\" not found!", viewEventDetailsActivityClassName);
        }

        return c;
    }
}
