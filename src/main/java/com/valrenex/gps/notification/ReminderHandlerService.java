/*
 * Turns a reminder intent into a status-bar notification for a calendar event. onHandleIntent
 * parses the event from an iCalendar string extra and the lead time from an ISO-8601 period extra.
 * It builds the text through getNotificationDescription and posts the notification with a tap
 * target that opens the event's details above their parent screens. Each exit path, including the
 * two early returns, calls completeWakefulIntent on the receiver, which releases the wake lock
 * taken when the intent was handed over.
 */
package com.valrenex.gps.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.gps.R;
import com.valrenex.gps.calendar.details.EventDetailsActivity;
import com.valrenex.gps.calendar.model.FirstTouchEvent;
import com.valrenex.tokknox.utils.TimeUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;

import roboguice.service.RoboIntentService;

/**
 * Handles the broadcast intent for handling reminder notification.
 */
public class ReminderHandlerService extends RoboIntentService {

    /**
     * Every reminder uses this one ID, so a new reminder replaces any that is still showing
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 8001;

    private static final String TAG = "ReminderHandlerService";

    private static long[] VIBRATION_PATTERN;

    @Inject
    private EventFactory eventFactory;

    public ReminderHandlerService() {
        super("ReminderHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get iCalendar of event specified in the Intent
        Event event = null;
        String iCal = intent.getStringExtra("Extras.iCalendar");
        if (iCal != null) {
            // A parse failure is printed and leaves event null, which leads to the early return
            // below.
            try {
                event = eventFactory.create(iCal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(event == null) {
            TokKnoxLog.e(TAG, "Missing event in broadcast intent!");
            // release wake lock
            ReminderBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        // Get reminder time specified in the Intent
        Period timeBefore = null;
        String timeStr = intent.getStringExtra("Extras.ReminderTime");
        if (timeStr != null) {
            // The extra holds an ISO-8601 period such as PT15M for fifteen minutes; the zero
            // period later selects the immediate wording.
            timeBefore = Period.parse(timeStr);
        }
        if(timeStr == null) {
            TokKnoxLog.e(TAG, "Missing reminder time in broadcast intent!");
            // release wake lock
            ReminderBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        // Built on first use and shared by all instances: wait 100 ms, vibrate 200 ms, pause 100
        // ms, vibrate 500 ms.
        if(VIBRATION_PATTERN == null) {
            VIBRATION_PATTERN = new long[] {100, 200, 100, 500};
        }

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);

        // Add basic information to the notification builder
        notifBuilder
                .setSmallIcon(R.drawable.ic_stat_notify_event_reminder)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getNotificationDescription(event, timeBefore))
                .setAutoCancel(true)
                .setVibrate(VIBRATION_PATTERN);

        // Make the default sound as notification sound
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getDefaultUri can return null when no default notification sound is set, and then no
        // sound is attached.
        if(ringtoneUri != null) {
            notifBuilder.setSound(ringtoneUri);
        }

        // Detail-view activity as the content intent destination,
        // while providing backward navigation through its parent stack
        Intent resultIntent = new Intent(this, EventDetailsActivity.class)
                .putExtra("FragArgKeys.EventId", event.getId());

        // addParentStack puts the parent activities declared for EventDetailsActivity beneath the
        // result intent, so Back from the details screen steps through those parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(EventDetailsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap opens the event of the latest reminder posted.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        notifBuilder.setContentIntent(resultPendingIntent);

        // Notify and sound it!
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.notify(NOTIFICATION_ID, notifBuilder.build());

        ReminderBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Joins the title (or a fallback string when it is blank), an opponent clause for a
     * FirstTouchEvent, a space, and a lead-time phrase. For example, title Final, opponent Tigers
     * and PT30M give "Final", the vs string, "Tigers", then the time format filled with the
     * formatter's text for thirty minutes.
     */
    private String getNotificationDescription(Event event, Period timeBefore) {

        StringBuilder sb = new StringBuilder();
        Resources res = getResources();

        String summary = event.getTitle();
        if(StringUtils.isBlank(summary)) {
            sb.append(res.getString(R.string.reminder_notification_description_no_summary));
        } else {
            sb.append(summary);
        }

        if (event instanceof FirstTouchEvent) {
            FirstTouchEvent ftEvent = (FirstTouchEvent) event;
            String opponent = ftEvent.getOpponent();
            if (StringUtils.isNotBlank(opponent)) {
                sb.append(" ").append(res.getString(R.string.vs)).append(" ").append(opponent);
            }
        }

        sb.append(" ");

        // Only a period equal to Period.ZERO takes the immediate wording; any other lead time is
        // printed through the app's period formatter.
        if (Period.ZERO.equals(timeBefore)) {
            sb.append(res.getString(R.string.reminder_notification_description_time_immediate));
        } else {
            sb.append(String.format(
                    res.getString(R.string.reminder_notification_description_time_format),
                    TimeUtils.getPeriodFormatter(this).print(timeBefore)));
        }

        return sb.toString();
    }

}
