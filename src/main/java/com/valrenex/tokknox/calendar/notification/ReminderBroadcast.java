package com.valrenex.tokknox.calendar.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Broadcasts a reminder inside this app only, carrying the event definition and the period before
 * start.
 */
public class ReminderBroadcast
{
    public static final String EXTRA_ICALENDAR      = "Extras.iCalendar";
    public static final String EXTRA_REMINDER_TIME  = "Extras.ReminderTime";

    /**
     * Gets the BroadcastIntent action name for calendar event reminder
     *
     * @param context
     * @return
     */
    public static String getIntentAction(@NonNull Context context)
    {
        // The action is prefixed with the package name so it cannot collide with other apps'
        // actions.
        return context.getPackageName() + ".calendar.EventReminder";
    }

    /**
     * Sends the calendar event reminder BroadcastIntent to the system
     *
     * @param context
     * @param iCalendar iCalendar definition
     * @param reminderTime Time before start to trigger the reminder
     */
    public static void send(@NonNull Context context, @NonNull String iCalendar, @NonNull String reminderTime)
    {
        Intent reminder = new Intent()
                .setAction(ReminderBroadcast.getIntentAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ICALENDAR, iCalendar)
                .putExtra(EXTRA_REMINDER_TIME, reminderTime);

        // Ordered delivery lets receivers handle it in priority order and stop it from going
        // further.
        context.sendOrderedBroadcast(reminder, null);
    }
}
