package com.valrenex.tokknox.calendar.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the broadcast from the system when the reminder alarm is triggered.
 * From here a ReminderAlarmService service is run to process it.
 */
public class ReminderAlarmBroadcastReceiver extends WakefulBroadcastReceiver
{
    /**
     * The intent is forwarded to the service with a wake lock held, which the service releases via
     * completeWakefulIntent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName comp = new ComponentName(context, ReminderAlarmService.class.getName());
        // Setting the component redirects the same intent, keeping its data URI and extras for the
        // service.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
