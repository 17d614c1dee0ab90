/*
 * Handles an alarm intent handed over by the wakeful receiver. It checks that the URI is well
 * formed and that its user segment matches the current session's user. If so, it sends the
 * reminder broadcast with the iCalendar extra and reminder period, then removes the fired entry
 * from the scheduler's store.
 */
package com.valrenex.tokknox.calendar.notification;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReminderAlarmService extends IntentService
{
    private static final String TAG = "ReminderAlarmService";

    public ReminderAlarmService()
    {
        super("ReminderAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Uri uri = intent.getData();

        // Validation requires four non-blank path segments, so the index lookups below stay in
        // range.
        if( ! ReminderAlarm.validateIntentData(uri))
        {
            TokKnoxLog.e(TAG, "Invalid broadcast data. Broadcast ignored.");
            // Each exit path must release the wake lock that the receiver took when it started
            // this service.
            ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        Session session = Session.getCurrent();

        if(null == session)
        {
            TokKnoxLog.w(TAG, "No current session. Reminder ignored.");
            ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        List<String> segments = uri.getPathSegments();
        String userId = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_USER_ID);

        // Alarms for another user are dropped here, and their stored entries are left in place.
        if( ! StringUtils.equals(session.getUserId(), userId))
        {
            TokKnoxLog.w(TAG, "Ignored reminder which is not intended for this session.");
            ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        String iCalendar = intent.getStringExtra(ReminderAlarm.EXTRA_ICALENDAR);
        String reminderTime = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_TIME);

        ReminderBroadcast.send(this, iCalendar, reminderTime);

        // Remove the fired alarm from the settings store
        ReminderAlarmScheduler.clear(this, intent);

        ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
