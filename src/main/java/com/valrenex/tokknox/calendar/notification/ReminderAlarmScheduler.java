package com.valrenex.tokknox.calendar.notification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.gson.GsonFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Keeps alarms registered with AlarmManager and a copy in preferences keyed "calendarId-eventId",
 * so they can be re-registered by restore().
 */
public class ReminderAlarmScheduler
{
    private static final String PREF_NAME = "ReminderAlarms.pref";

    /**
     * Stored as JSON; schedules keys are ISO period strings such as "PT15M", and each maps to the
     * users who have an alarm at that offset.
     */
    private static class ReminderData
    {
        /** iCalendar string definition */
        public String iCalendar;

        /** Start time of the event. Used with reminder time to calculate the reminder alert time */
        public long eventStartTime;

        /** Map of reminder times to userIds */
        public Map<String, List<String>> schedules;
    }

    /**
     * Reads reminder alarms from preference store and registers them with the alarm service.
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    synchronized public static void restore(@NonNull Context context)
    {
        // Alarms do not survive a reboot, so every stored entry is registered again here.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allItems = prefs.getAll();

        if(null != allItems && allItems.size() > 0)
        {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Gson gson = GsonFactory.obtain();

            for (String key: allItems.keySet())
            {
                // Only string values are written under PREF_NAME, so the cast relies on nothing
                // else sharing this file.
                String json = (String)allItems.get(key);
                ReminderData data = null;

                if(json != null)
                {
                    try
                    {
                        data = gson.fromJson(json, ReminderData.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if(data != null && data.schedules != null && data.schedules.size() > 0)
                {
                    // Split limit 2 keeps any hyphen in the event id, but a hyphen in the calendar
                    // id would shift the split.
                    String[] calendarEventIds = key.split("-", 2);

                    for(String reminderTime: data.schedules.keySet())
                    {
                        List<String> userIds = data.schedules.get(reminderTime);

                        if(userIds != null && userIds.size() > 0)
                        {
                            // The alert time is the start minus the period; for a start of 10:00
                            // and "PT15M" the alarm fires at 09:45.
                            DateTime alarmTime = new DateTime(data.eventStartTime).withPeriodAdded(new Period(reminderTime), -1);

                            for (String userId : userIds)
                            {
                                // From KitKat, set() may be deferred by the system, so setExact()
                                // keeps the alert on time.
                                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), ReminderAlarm.create(context, userId, calendarEventIds[0], calendarEventIds[1], reminderTime, data.iCalendar));
                                else
                                    alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), ReminderAlarm.create(context, userId, calendarEventIds[0], calendarEventIds[1], reminderTime, data.iCalendar));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedule reminder alarms for for an event.
     * If there are existing reminders registered for this event they will be removed prior to adding the new ones.
     *
     * @param context
     * @param userId
     * @param event
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    synchronized public static void schedule(Context context, String userId, EventImpl event)
    {
        // Existing alarms for this user are removed first so rescheduling never leaves stale
        // alarms behind.
        cancel(context, userId, event);

        List<Reminder> reminders = event.getReminders();

        if(null == reminders || reminders.isEmpty())
            return;

        doSchedule(
                context,
                userId,
                event.getCalendarId(),
                event.getId(),
                event.getICalDefinition(),
                event.getStartTime().getTimeInMillis(),
                reminders);
    }

    /**
     * Schedule reminder alarms for an event.
     * If there are existing reminders registered for this event they will be removed prior to adding the new ones.
     *
     * @param context
     * @param userId
     * @param calendarId
     * @param eventId
     * @param iCalendar
     * @param startTimeMs
     * @param reminders
     */
    synchronized
    public static void schedule(
            @NonNull Context context,
            @NonNull String userId,
            @NonNull String calendarId,
            @NonNull String eventId,
            @NonNull String iCalendar,
            long startTimeMs,
            @NonNull List<Reminder> reminders)
    {
        doCancel(context, userId, calendarId, eventId);

        if(reminders.isEmpty())
            return;

        doSchedule(context, userId, calendarId, eventId, iCalendar, startTimeMs, reminders);
    }

    /**
     * Schedule alarm reminders for the specified user and event.
     *
     * @param context
     * @param userId
     * @param calendarId
     * @param eventId
     * @param iCalendar
     * @param startTimeMs
     * @param reminders
     */
    private static void doSchedule(@NonNull Context context, @NonNull String userId, @NonNull String calendarId, @NonNull String eventId, @NonNull String iCalendar, long startTimeMs, @NonNull List<Reminder> reminders)
    {
        // Any stored entry for the event is extended, so the saved schedules keep other users'
        // reminders alongside this user's.
        Gson gson = GsonFactory.obtain();

        ReminderData data = null;
        String existingJson = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(getKey(calendarId, eventId), null);

        if(existingJson != null)
        {
            try
            {
                data = gson.fromJson(existingJson, ReminderData.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(data == null)
            data = new ReminderData();

        data.iCalendar = iCalendar;
        data.eventStartTime = startTimeMs;

        if(data.schedules == null)
            data.schedules = new HashMap<>();
        else // periods emptied by the cancel before this call go, so clear() can still delete the key
            data.schedules.values().removeAll(Collections.singleton(Collections.<String>emptyList()));

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        for(Reminder reminder: reminders)
        {
            Period timeBefore = reminder.getTime();
            DateTime alarmTime = new DateTime(data.eventStartTime).withPeriodAdded(timeBefore, -1);
            String timeBeforeStr = timeBefore.toString();

            // Several reminders with the same period collapse into one entry, and one alarm per
            // user per period is registered.
            List<String> schedule = data.schedules.get(timeBeforeStr);

            boolean register = false;

            if(schedule == null)
            {
                schedule = new LinkedList<>();
                schedule.add(userId);
                data.schedules.put(timeBeforeStr, schedule);
                register = true;
            }
            else if(!schedule.contains(userId))
            {
                schedule.add(userId);
                register = true;
            }

            // Register distinct alerts with the alarm service
            if(register)
            {
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), ReminderAlarm.create(context, userId, calendarId, eventId, timeBeforeStr, data.iCalendar));
                else
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), ReminderAlarm.create(context, userId, calendarId, eventId, timeBeforeStr, data.iCalendar));
            }
        }

        // commit() writes synchronously, so the store is updated before the method returns.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(getKey(calendarId, eventId), gson.toJson(data)).commit();
    }

    /**
     * Removes any reminder alarms registered with the alarm service
     *
     * @param context
     * @param userId
     * @param event
     */
    synchronized
    public static void cancel(@NonNull Context context, @NonNull String userId, @NonNull EventImpl event)
    {
        doCancel(context, userId, event.getCalendarId(), event.getId());
    }

    /**
     * Removes any reminder alarms registered with the alarm service
     *
     * @param context
     * @param userId
     * @param calendarId
     * @param eventId
     */
    synchronized
    public static void cancel(@NonNull Context context, @NonNull String userId, @NonNull String calendarId, @NonNull String eventId)
    {
        doCancel(context, userId, calendarId, eventId);
    }

    /**
     * Removes any reminder alarms registered with the alarm service for the specified user and event.
     * Also removes the registration from the settings store.
     *
     * @param context
     * @param userId
     * @param calendarId
     * @param eventId
     */
    private static void doCancel(@NonNull Context context, @NonNull String userId, @NonNull String calendarId, @NonNull String eventId)
    {
        // Only this user's ids are removed; the entry stays in the store even when its lists
        // become empty.
        String key = getKey(calendarId, eventId);
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String scheduleJson = prefs.getString(key, null);

        if(scheduleJson == null)
            return;

        ReminderData data;

        boolean update = false;
        Gson gson = GsonFactory.obtain();

        try
        {
            // Unreadable JSON cannot be matched to alarms, so the entry is dropped without
            // cancelling anything.
            data = gson.fromJson(scheduleJson, ReminderData.class);
        }
        catch (Exception e)
        {
            // Remove invalid entry
            e.printStackTrace();
            prefs.edit().remove(key).apply();
            return;
        }

        if(data.schedules != null && data.schedules.size() > 0)
        {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            for (String alarmTime: data.schedules.keySet())
            {
                List<String> alarmUserIds = data.schedules.get(alarmTime);

                if(alarmUserIds != null && alarmUserIds.remove(userId))
                {
                    // The PendingIntent must match the registered one by action, component and
                    // data URI to be cancelled.
                    alarmMgr.cancel(ReminderAlarm.create(context, userId, calendarId, eventId, alarmTime, null));
                    update = true;
                }
            }
        }

        if(update)
            prefs.edit().putString(key, gson.toJson(data)).apply();
    }

    /**
     * Removes the settings store registration for the specified alarm triggered intent sent from the alarm service.
     *
     * @param context
     * @param intent
     */
    synchronized static void clear(@NonNull Context context, @NonNull Intent intent)
    {
        // Assumes the intent passed validateIntentData, so exactly four segments exist.
        List<String> segments = intent.getData().getPathSegments();

        String userId       = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_USER_ID);
        String calendarId   = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_CALENDAR_ID);
        String eventId      = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_EVENT_ID);
        String alarmTime   = segments.get(ReminderAlarm.URI_SEGMENT_INDEX_TIME);

        String key = getKey(calendarId, eventId);
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String scheduleJson = prefs.getString(key, null);

        if(scheduleJson == null)
            return;

        ReminderData data;

        boolean update = false;
        Gson gson = GsonFactory.obtain();

        try
        {
            data = gson.fromJson(scheduleJson, ReminderData.class);
        }
        catch (Exception e)
        {
            // Remove invalid entry
            e.printStackTrace();
            prefs.edit().remove(key).apply();
            return;
        }

        if(data.schedules != null)
        {
            List<String> alarmUserIds = data.schedules.get(alarmTime);

            if(alarmUserIds != null && alarmUserIds.remove(userId))
            {
                update = true;

                // Empty periods are removed so a fully fired event has its whole key deleted.
                if(alarmUserIds.size() == 0)
                    data.schedules.remove(alarmTime);
            }
        }

        if(update)
        {
            if(data.schedules.isEmpty())
                prefs.edit().remove(key).apply();
            else
                prefs.edit().putString(key, gson.toJson(data)).apply();
        }
    }

    private static String getKey(String calendarId, String eventId)
    {
        return String.format("%s-%s", calendarId, eventId);
    }
}
