/*
 * Builds an Intent for the home activity class named in the calendar module config.
 */
package com.valrenex.tokknox.calendar;

import android.content.Context;
import android.content.Intent;

public class CalendarModule {

    public static Intent createHomeActivityIntent(Context context) {
        Class<?> homeActivity = CalendarModuleConfig.load(context).getHomeActivityClass();
        return new Intent(context, homeActivity);
    }

}
