package com.valrenex.tokknox.calendar.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReminderAlarm
{
    public static final String EXTRA_ICALENDAR      = "Extras.iCalendar";

    /**
     * Positions of the values within the URI path segments, in the order create() writes them.
     */
    public static final int URI_SEGMENT_INDEX_USER_ID        = 0;
    public static final int URI_SEGMENT_INDEX_CALENDAR_ID    = 1;
    public static final int URI_SEGMENT_INDEX_EVENT_ID       = 2;
    public static final int URI_SEGMENT_INDEX_TIME           = 3;

    private static final int REQUEST_CODE = 8001;

    /**
     * Check if the format of the intent data is valid.
     *
     * @param uri
     * @return
     */
    public static boolean validateIntentData(Uri uri)
    {
        if(null != uri &&
                StringUtils.equals("tokknox", uri.getScheme()) &&
                StringUtils.equals("reminder", uri.getHost()))
        {
            List<String> segments = uri.getPathSegments();
            // Exactly four non-blank segments are required, so an id containing a slash or left
            // empty is rejected.
            if(null != segments && 4 == segments.size())
            {
                for(String s: segments)
                {
                    if(StringUtils.isBlank(s))
                        return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Builds the PendingIntent for firing the alarm.
     * This is used by ReminderAlarmScheduler to register an intent with the system alarm service.
     *
     * @param context
     * @param userId
     * @param calendarId
     * @param eventId
     * @param time
     * @param iCalendar
     * @return
     */
    static PendingIntent create(Context context, String userId, String calendarId, String eventId, String time, String iCalendar)
    {
        String action = context.getPackageName() + ".calendar.ReminderAlarm";
        // Ids are inserted unescaped, so each must not contain a slash or the segment count
        // changes.
        Uri uri = Uri.parse(String.format("tokknox://reminder/%s/%s/%s/%s", userId, calendarId, eventId, time));
        Intent intent = new Intent()
                .setAction(action)
                .setClass(context, com.valrenex.tokknox.calendar.notification.ReminderAlarmBroadcastReceiver.class)
                .setData(uri);

        // Cancellation passes null here; extras are ignored when PendingIntents are matched, so
        // the cancel still finds the alarm.
        if(null != iCalendar)
            intent.putExtra(EXTRA_ICALENDAR, iCalendar);

        // The request code is shared by all reminders, so the data URI is what keeps their
        // PendingIntents apart.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
