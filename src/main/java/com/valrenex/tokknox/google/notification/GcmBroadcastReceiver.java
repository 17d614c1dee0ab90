package com.valrenex.tokknox.google.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM intents (com.google.android.c2dm.intent.RECEIVE) and hands each one, with a
 * wake lock held, to {@link BroadcastService}, which releases the lock through
 * {@link #completeWakefulIntent(Intent)} when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent, extras included, is retargeted at the service.
        ComponentName comp = new ComponentName(context, BroadcastService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
